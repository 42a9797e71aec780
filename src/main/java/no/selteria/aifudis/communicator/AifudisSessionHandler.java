/*
 * Per-alias wrapper around one MINA session that runs its work on three single-thread executors:
 * one for outgoing sends, one for incoming messages and one for listener online/offline notices.
 * Each send writes the bytes, then waits for the peer's ACK, which arrives through
 * handleIncomingMessage and releases a latch held as a session attribute. Each other incoming
 * message goes to the message listener and is answered with an ACK, or the session is closed if
 * the listener throws. Listener calls run through a shared watchdog executor with the
 * communicator's time limit. Sends wait until init has run; shutdown notifies offline, closes the
 * session, cancels queued sends and drains queued incoming messages.
 */
package no.selteria.aifudis.communicator;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import no.selteria.aifudis.communicator.executor.WatchdogExecutor;
import no.selteria.aifudis.communicator.executor.WatchdogStrategy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

public class AifudisSessionHandler {
	
	private final Log log = LogFactory.getLog(getClass());
	/**
	 * Passed to the Thread constructor in bytes; 0 makes the JVM ignore the stack size argument.
	 */
	public static int thread_stack_size_kb = 0;	// Size of thread stack	
	/**
	 * Static, so one watchdog executor serves every handler and alias.
	 */
	private static WatchdogExecutor watchdogExecutor = new WatchdogExecutor();
	
	protected final IoSession ioSession;	
	private final SessionListener sessionListener;
	private final MessageListener messageListener;
	private final MessageSentListener messageSentListener;

	private final ExecutorService outgoingMessageExecutor;
	private final ExecutorService incomingMessageExecutor;
	private final ExecutorService sessionNotificationExecutor;
	
	private final String alias;
	
	/**
	 * Released by init after the online notice; doSend waits on it for up to
	 * PROCESSING_TIMEOUT_IN_MINUTES before writing.
	 */
	private CountDownLatch sessionCreatedLatch = new CountDownLatch(1);
	/**
	 * Released in the finally block of the first shutdown, including when that shutdown is
	 * interrupted.
	 */
	private CountDownLatch sessionDestroyedLatch = new CountDownLatch(1);
	/**
	 * Volatile because handleIncomingMessage reads it on MINA threads that do not hold this
	 * object's lock.
	 */
	private volatile boolean shutdownInProgress = false;
	
	private Date createdAt = new Date();
	private AtomicInteger messagesSent = new AtomicInteger();
	private AtomicInteger messagesReceived = new AtomicInteger();
	private AtomicLong bytesSent = new AtomicLong();
	private AtomicLong bytesReceived = new AtomicLong();


	public AifudisSessionHandler(IoSession ioSession, 
								 SessionListener sessionListener,  
			                     MessageListener messageListener,
			                     MessageSentListener messageSentListener,
			                     String alias) {
		this.ioSession = ioSession;
		this.messageListener = messageListener;
		this.sessionListener = sessionListener;
		this.messageSentListener = messageSentListener;
		this.alias = alias;
		// One thread per executor keeps sends, incoming messages and notices each in submission
		// order; one send at a time is needed because only one ack latch fits in the session
		// attribute.
		outgoingMessageExecutor = createExecutor(alias + "-Sender");		
		incomingMessageExecutor = createExecutor(alias + "-Receiver");
		sessionNotificationExecutor = createExecutor(alias + "SessionNotifier");
	}
	
	private ExecutorService createExecutor(final String threadName) {
		// Core and maximum size are both 1 with an unbounded queue, so tasks queue instead of
		// being rejected until shutdown; queueSize reads this queue.
		return new ThreadPoolExecutor(1, 1,0L, TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			public Thread newThread(Runnable r) {
				return new Thread(Thread.currentThread().getThreadGroup(),r,threadName,thread_stack_size_kb * 1024);
			}			
		});
		
	}

	/**
	 * Blocks until the listener's online callback finishes, and only then lets waiting sends
	 * proceed.
	 */
	public void init() {
		notifySessionOnline();
		sessionCreatedLatch.countDown();
	}
	
	private void notifySessionOnline() {
		if (sessionListener == null) {
			return;
		}
		// Exceptions are caught inside the task and turned into FALSE, so future.get normally
		// returns instead of throwing ExecutionException.
		Future<Boolean> future = sessionNotificationExecutor.submit(new Callable<Boolean>() {
			public Boolean call() {
				try{
					if (log.isDebugEnabled()) {
						log.debug(AifudisSessionHandler.this.toString() + "Notifying session listener (online)");
					}
					watchdogExecutor.executeMonitored(new Runnable() {
						public void run() {
							sessionListener.connected(true, AifudisSessionHandler.this);
						}
					}, WatchdogStrategy.LOG, AifudisSessionHandler.this.toString() + "online notification", AbstractCommunicator.PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
					if (log.isDebugEnabled()) {
						log.debug(AifudisSessionHandler.this.toString() + "Done notifying session listener (online)");
					}
					return Boolean.TRUE;
				}catch (Exception e) {
					log.warn(AifudisSessionHandler.this.toString() + "Error notifying session listener", e);
					return Boolean.FALSE;
				}
			}
		});
		
		try {
			future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			// Logged earlier			
		}
	}

	public synchronized void shutdown() {
		// A second caller waits until the first shutdown finishes, so neither returns while
		// cleanup is still running.
		if (shutdownInProgress) {
			try {
				sessionDestroyedLatch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return; 
		}
		shutdownInProgress = true;
		try {
			// The offline notice is awaited before the notification executor is stopped, so the
			// listener hears of the disconnect before its thread is shut down.
			notifySessionOffline();
			SessionHelper.closeSession(ioSession, false);
			
			// Pending outgoing messages are cancelled, so callers blocked in send get false, but
			// incoming ones already queued still run to completion.
			for (Runnable queued : outgoingMessageExecutor.shutdownNow()) {
				// Tasks queued by submit are Futures, so cancelling them makes future.get in send
				// throw CancellationException, which send catches; tasks queued by sendAsync are
				// plain Runnables and are just dropped.
				if (queued instanceof Future) {
					((Future<?>) queued).cancel(false);
				}
			}
			incomingMessageExecutor.shutdown();	// Will finish processing.
			sessionNotificationExecutor.shutdownNow();
			try {
				if (log.isDebugEnabled()) {
					log.debug(toString() + "Waiting for incoming message executor to terminate");
				}
				// The wait is practically unbounded, so shutdown does not return until every
				// queued incoming message has been handled.
				if (!incomingMessageExecutor.awaitTermination(Integer.MAX_VALUE,TimeUnit.MINUTES)) {
					log.warn(toString() +  "Waiting for incoming message before session shutdown taking too long (more than " + AbstractCommunicator.PROCESSING_TIMEOUT_IN_MINUTES + " minutes). Giving up and terminating session anyway");
				}
				if (log.isDebugEnabled()) {
					log.debug(toString() + "Done waiting for incoming message executor to terminate");
				}
				
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} finally {
			sessionDestroyedLatch.countDown();
		}
	}
	
	private void notifySessionOffline() {
		if (sessionListener == null) {
			return;
		}		
		Future<Boolean> future = sessionNotificationExecutor.submit(new Callable<Boolean>() {
			public Boolean call() {
				try{
					if (log.isDebugEnabled()) {
						log.debug(AifudisSessionHandler.this.toString() + "Notifying session listener (offline)");
					}
					watchdogExecutor.executeMonitored(new Runnable() {
						public void run() {
							sessionListener.connected(false, AifudisSessionHandler.this);
						}
					}, WatchdogStrategy.LOG, AifudisSessionHandler.this.toString() + "offline notification", AbstractCommunicator.PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
					if (log.isDebugEnabled()) {
						log.debug(AifudisSessionHandler.this.toString() + "Done notifying session listener (offline)");
					}
					return Boolean.TRUE;
				}catch (Exception e) {
					log.warn("Error notifying session listener (offline)", e);
					return Boolean.FALSE;
				}
			}
		});		
		
		try {
			future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			// Logged earlier			
		}
	}

	public void handleIncomingMessage(final byte[] msg) {
		
		// ACKs are compared by content and handled on the calling thread, skipping the shutdown
		// check and the incoming queue, so a blocked sender is released even while incoming
		// messages are still queued.
		if (Arrays.equals(SessionHelper.ACK, msg)) {
			if (log.isDebugEnabled()) {
				log.debug(toString() + "Ack received");
			}
			ackReceived();
			return;
		}
		
		if (log.isDebugEnabled()) {
			log.debug(toString() + "Received message (size=" + msg.length + ")");
		}
		// Once shutdown starts, new messages are dropped and get no ACK.
		if (shutdownInProgress) {
			log.debug(toString() + "Message ignored since session is closing.");
			return;
		}
		incomingMessageExecutor.execute(new Runnable() {
			public void run() {
				boolean handledOk = doHandleIncomingMessage(msg);
				if (handledOk) {
					// The ACK is written only after the listener returns, so each ACK follows
					// completed processing.
					ioSession.write(SessionHelper.ACK);
				} else {
					log.info(AifudisSessionHandler.this.toString() + "Closing session after signal from message listener.");
					SessionHelper.closeSession(ioSession, false);
				}				
			}
		});
	}

	private boolean doHandleIncomingMessage(final byte[] msg) {
		// Counted before the listener check, so messages are counted even when no listener is set.
		messagesReceived.incrementAndGet();
		bytesReceived.addAndGet(msg.length);
		
		if (messageListener == null) {
			return true;
		}
		
		if (log.isDebugEnabled()) {
			log.debug(toString() + "Received message (size=" + msg.length + " - notifying listener)");
		}
		
		try {
			watchdogExecutor.executeMonitored(new Runnable() {
				public void run() {
					messageListener.messageReceived(msg, alias);
				}
			}, WatchdogStrategy.LOG, toString() + "incoming message", AbstractCommunicator.PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);			
		} catch (Exception e) {
			log.warn(toString() + "Message listener threw exception", e);
			return false;
		}
		if (log.isDebugEnabled()) {
			log.debug(toString() + "Done notifying message listener");
		}				
		return true;		
	}

	// Blocking
	public Boolean send(final byte[] message) {
		if (!isConnected()) {
			if (log.isDebugEnabled()) {
				log.debug(toString() + "Trying to send on closed connection. Message discarded");
			}
			return false;
		}
		try {
			Future<Boolean> future = outgoingMessageExecutor.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return doSend(message);
				} 
			});
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			log.warn(toString() + "Error sending message (" + message + "): ", e);
		}
		return Boolean.FALSE;
	}
	
	// Non-blocking
	public boolean sendAsync(final byte[] message) {	
		if (!isConnected()) {
			if (log.isDebugEnabled()) {
				log.debug(toString() + "Trying to send on closed connection. Message discarded");
			}
			return false;
		}
		outgoingMessageExecutor.execute(new Runnable() {
			public void run() {
				doSend(message);
			}
		});		
		return true;
	}
	
	private Boolean doSend(final byte[] message) {
		// Checked again because the connection may drop while the task waits in the queue.
		if (!isConnected()) {
			return false;
		}
		try {
			if (!sessionCreatedLatch.await(AbstractCommunicator.PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES)) {
				log.warn(toString() + "Unable to send message. Session was not completely created within time limit - terminating session");
				SessionHelper.closeSession(ioSession, false);
				return Boolean.FALSE;
			}

			if (log.isDebugEnabled()) {
				log.debug(toString() + "Sending message (size=" + message.length + ")");
			}
			
			CountDownLatch ackReceivedLatch = new CountDownLatch(1);
			// The latch is stored before the write, so an ACK that arrives quickly already finds
			// it.
			ioSession.setAttribute(SessionHelper.ACK_LATCH_KEY, ackReceivedLatch);
			WriteFuture wf = ioSession.write(message);
			boolean sent = wf.await(AbstractCommunicator.PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
			if (!sent) {
				log.warn(toString() + "Unable to send message within time limit. Disconnecting.");
				SessionHelper.closeSession(ioSession, false);
				return Boolean.FALSE;
			}

			if (log.isDebugEnabled()) {
				log.debug(toString() + "Message sent. Waiting for ack");				
			}
			
			// A missing ACK closes the session, which makes the peer reconnect before anything
			// else is sent over it.
			if (ackReceivedLatch.await(AbstractCommunicator.PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES)) {
				if (log.isDebugEnabled()) {
					log.debug(toString() + "Message sent and ack received. Notifying listener");
				}

				if (messageSentListener != null) {
					try {
						watchdogExecutor.executeMonitored(new Runnable() {
							public void run() {
								messageSentListener.messageSent(message, alias);	
							}
						}, WatchdogStrategy.LOG, toString() + "message sent", AbstractCommunicator.PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
						
					} catch (Exception e) {
						log.warn(toString() + "Message sent listener threw an exception for message " + message, e);
						return Boolean.FALSE;
					}					
				}
				if (log.isDebugEnabled()) {
					log.debug(toString() + "Done notifying message sent listener");
				}				
				return Boolean.TRUE;
			}
			log.warn(toString() + "No ack received. Terminating session");
			SessionHelper.closeSession(ioSession, false);
			return Boolean.FALSE;			
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Boolean.FALSE;
		}catch (Exception e) {
			// Other exceptions are logged and fall through to the final return of FALSE.
			log.warn(toString() + "Error sending message (" + message + ") to client ", e);				
		} finally {			
			// In the finally block, so every attempt that passed the first connection check is
			// counted, failed or not.
			messagesSent.incrementAndGet();
			bytesSent.addAndGet(message.length);
			// Short pause after each message (including ack)
			try {
				Thread.sleep(2);	
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}			
		}
		return Boolean.FALSE;
	}
	
	private void ackReceived() {
		// Clears the attribute before counting down, so a duplicate ACK finds no latch and only
		// logs a warning.
		CountDownLatch ackReceivedLatch = (CountDownLatch) ioSession.getAttribute(SessionHelper.ACK_LATCH_KEY);
		if (ackReceivedLatch == null) {
			log.warn(toString() + "Ack received, but no latch pending!");
			return;
		}
		ioSession.setAttribute(SessionHelper.ACK_LATCH_KEY, null);
		ackReceivedLatch.countDown();
	}
	
	public IoSession getIoSession() {
		return ioSession;
	}	
	
	public String getAlias() {
		return alias;
	}

	public boolean isConnected() {
		// Null-checked, so a handler built without a session reports not connected instead of
		// throwing.
		return ioSession != null && ioSession.isConnected();
	}

	@Override
	public String toString() {
		return "[" + alias + "] ";
	}
	
	public String getStatus() {
		// Snapshot for diagnostics; the counters are read one by one, so they may come from
		// slightly different moments.
		return toString() +  ": created: " + createdAt + 
								", messagesSent: " + messagesSent.intValue() + " (" + bytesSent.longValue() + " bytes)" +
								", messagesReceived: " + messagesReceived.intValue() + " (" + bytesReceived.longValue() + " bytes)" +
								", shutting down: " + shutdownInProgress +
								", mina session:" + ioSession;
	}
	
	public int queueSize() {
		// The cast holds because createExecutor always returns a ThreadPoolExecutor; only outgoing
		// messages not yet started are counted.
		return ((ThreadPoolExecutor)outgoingMessageExecutor).getQueue().size(); 
	}
}
