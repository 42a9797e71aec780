/*
 * Runs a test client that connects a ClientCommunicator to localhost under an alias and registers
 * session, sent and received listeners. Each listener sleeps for its configured number of
 * milliseconds, and the receive listener can also throw, so slow or failing callbacks can be
 * simulated. After init, if a positive send interval is given, a scheduled task periodically sends
 * a buffer of identical bytes through the session handler registered under the client's own alias.
 */
package no.selteria.aifudis.communicator.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import no.selteria.aifudis.communicator.AifudisSessionHandler;
import no.selteria.aifudis.communicator.ClientCommunicator;
import no.selteria.aifudis.communicator.MessageListener;
import no.selteria.aifudis.communicator.MessageSentListener;
import no.selteria.aifudis.communicator.SessionListener;

public class ClientApplication {
    public static void main(String... args) throws Exception {
        // Default alias is "test" followed by a random number from 0 to 999, e.g. "test417".
        final String alias = Cli.getValue("alias", args, String.class, "test"+new Random().nextInt(1000));
        // A null default means no periodic sending unless sendInterval is given on the command
        // line.
        final Integer sendInterval = Cli.getValue("sendInterval", args, Integer.class, null);
        final Integer messageSize = Cli.getValue("messageSize", args, Integer.class, -1);
        final Integer sessionNotificationSleeptime = Cli.getValue("sessionNotificationSleeptime", args, Integer.class, -1);
        final Integer messageSentNotificationSleeptime = Cli.getValue("messageSentNotificationSleeptime", args, Integer.class, -1);
        // Unlike the other sleep options, receive notifications default to a 1000 ms pause.
        final Integer messageReceivedNotificationSleepTime = Cli.getValue("messageReceivedNotificationSleepTime", args, Integer.class, 1000);
        final boolean throwExceptionOnMessageReceived = Cli.getValue("throwExceptionOnMessageReceived", args, Boolean.class, false);

        System.out.format("Starting client with settings: alias: %s sendInterval: %d messageSize: %d sessionNotificationSleeptime: %d messageSentNotificationSleeptime: %d messageReceivedNotificationSleepTime: %d throwExceptionOnMessageReceived: %s%n",
                alias, sendInterval, messageSize, sessionNotificationSleeptime, messageSentNotificationSleeptime, messageReceivedNotificationSleepTime,
                throwExceptionOnMessageReceived);

        final ClientCommunicator client = new ClientCommunicator("localhost", null, alias);
        client.setSessionListener(new SessionListener() {
            @Override
            public void connected(boolean connected, AifudisSessionHandler session) {
                if (sessionNotificationSleeptime > 0) {
                    try {
                        // Sleeping here blocks whatever thread delivers the notification; an
                        // interrupt just ends the sleep early and is swallowed.
                        Thread.sleep(sessionNotificationSleeptime);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        });
        client.setMessageSentListener(new MessageSentListener() {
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
        client.setMessageListener(new MessageListener() {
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
                    // The exception leaves messageReceived and goes to whatever invoked the
                    // listener.
                    throw new RuntimeException("Exception requested");
                }
            }
        });
        client.init();

        if (sendInterval != null && sendInterval > 0) {
            // One scheduler thread with fixed delay: the first send runs after 1 second and each
            // later one starts sendInterval seconds after the previous run finishes.
            ScheduledExecutorService sch = Executors.newSingleThreadScheduledExecutor();
            sch.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    AifudisSessionHandler handler = client.getSessionHandler(alias);
                    if (handler == null) {
                        // No session exists yet for this alias, so this round is skipped and
                        // retried at the next interval.
                        return;
                    }
                    System.out.format(new SimpleDateFormat("HH:mm:ss.SSS' '").format(new Date())+"Sending message to alias %s (size:%d)%n", handler.getAlias(), messageSize);
                    // The buffer is messageSize bytes of 0x34, the ASCII digit '4'.
                    byte[] msg = new byte[messageSize];
                    for (int i = 0; i < messageSize; i++) {
                        //For client, send numbers.
                        msg[i] = 0x34;
                    }
                    handler.sendAsync(msg);
                }
            }, 1, sendInterval, TimeUnit.SECONDS);
        }

    }
}
