/*
 * Runs a test server that starts a ServerCommunicator and then installs session, sent and received
 * listeners that sleep for configured milliseconds, with the receive listener optionally throwing.
 * Defaults are heavier than the client's: 1000 ms in every listener, 1000-byte messages and a 10
 * second send interval. While the interval is positive, a scheduled task broadcasts one buffer to
 * every session handler the server reports as active at that moment.
 */
package no.selteria.aifudis.communicator.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import no.selteria.aifudis.communicator.AifudisSessionHandler;
import no.selteria.aifudis.communicator.MessageListener;
import no.selteria.aifudis.communicator.MessageSentListener;
import no.selteria.aifudis.communicator.ServerCommunicator;
import no.selteria.aifudis.communicator.SessionListener;

public class ServerApplication {
    public static void main(String... args) throws Exception {
        final Integer sendInterval = Cli.getValue("sendInterval", args, Integer.class, 10);
        final Integer messageSize = Cli.getValue("messageSize", args, Integer.class, 1000);
        // This value also sets the delay before the first broadcast.
        final Integer sessionNotificationSleeptime = Cli.getValue("sessionNotificationSleeptime", args, Integer.class, 1000);
        final Integer messageSentNotificationSleeptime = Cli.getValue("messageSentNotificationSleeptime", args, Integer.class, 1000);
        final Integer messageReceivedNotificationSleepTime = Cli.getValue("messageReceivedNotificationSleepTime", args, Integer.class, 1000);
        final boolean throwExceptionOnMessageReceived = Cli.getValue("throwExceptionOnMessageReceived", args, Boolean.class, false);

        System.out.format("Starting server with settings: sendInterval: %d messageSize: %d sessionNotificationSleeptime: %d messageSentNotificationSleeptime: %d messageReceivedNotificationSleepTime: %d throwExceptionOnMessageReceived: %s%n",
                sendInterval, messageSize, sessionNotificationSleeptime, messageSentNotificationSleeptime, messageReceivedNotificationSleepTime,
                throwExceptionOnMessageReceived);


        final ServerCommunicator server = new ServerCommunicator();
        server.init();
        server.setSessionListener(new SessionListener() {
            @Override
            public void connected(boolean connected, AifudisSessionHandler session) {
                if (sessionNotificationSleeptime > 0) {
                    try {
                        // Holds the notifying thread for sessionNotificationSleeptime ms on every
                        // session notification; interrupts are ignored.
                        Thread.sleep(sessionNotificationSleeptime);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        });
        server.setMessageSentListener(new MessageSentListener() {
            @Override
            public void messageSent(byte[] message, String alias) {
                if (messageSentNotificationSleeptime > 0) {
                    try {
                        Thread.sleep(messageSentNotificationSleeptime);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        });
        server.setMessageListener(new MessageListener() {
            @Override
            public void messageReceived(byte[] message, String alias) {
                if (messageReceivedNotificationSleepTime > 0) {
                    try {
                        Thread.sleep(messageReceivedNotificationSleepTime);
                    }
                    catch (InterruptedException e) {
                    }
                }
                if (throwExceptionOnMessageReceived) {
                    // Thrown after the sleep, so the delay still happens before the failure
                    // reaches the caller of messageReceived.
                    throw new RuntimeException("Exception requested");
                }
            }
        });

        if (sendInterval != null && sendInterval > 0) {
            ScheduledExecutorService sch = Executors.newSingleThreadScheduledExecutor();
            // The initial delay is derived from the session sleep as whole seconds plus 2, so 1000
            // ms gives 3 s and 2500 ms gives 4 s; a non-positive sleep gives 1 s. Later runs start
            // sendInterval seconds after the previous one ends.
            sch.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // One buffer of 0x34 bytes is built per run and the same array is passed to
                    // every handler.
                    byte[] msg = new byte[messageSize];
                    for (int i = 0; i < messageSize; i++) {
                        //For server, sending char 4
                        msg[i] = 0x34;
                    }
                    /* Send a message to all active clients */
                    for (AifudisSessionHandler handler : server.getActiveSessionHandlers()) {
                        // Each send is logged with a wall-clock timestamp and the handler's alias
                        // before being queued with sendAsync.
                        System.out.format(new SimpleDateFormat("HH:mm:ss.SSS' '").format(new Date())+"Sending message to alias %s (size:%d)%n", handler.getAlias(), messageSize);
                        handler.sendAsync(msg);
                    }

                }
            }, sessionNotificationSleeptime>0 ? sessionNotificationSleeptime/1000 + 2 : 1, sendInterval, TimeUnit.SECONDS);
        }
    }
}
