/*
 * Base MINA handler that gives each new session a filter chain (a codec for byte-array frames, a
 * ping-pong keepalive and a thread-pool executor) and routes each decoded byte array to the
 * AifudisSessionHandler registered for the session's alias. Subclasses supply start-up, shutdown
 * and the storage of handlers, which are looked up both by alias and by IoSession.
 * createSessionHandler is what stores the alias on a session and marks it logged in; messages
 * arriving on a session without an alias close it. Outgoing messages are routed by alias, waiting
 * briefly for the handler to appear. On close, the session's attributes and executor are released
 * and its handler is shut down and removed.
 */
package no.selteria.aifudis.communicator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import no.selteria.aifudis.communicator.filter.keepalive.PingPongKeepAliveMessageFactory;
import no.selteria.aifudis.communicator.mina.codec.FixedLengthByteArrayCodecFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.UnorderedThreadPoolExecutor;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

/**
 * Base class for communicators.
 */
public abstract class AbstractCommunicator extends IoHandlerAdapter {
	
	/**
	 * Shared limit in minutes, used by AifudisSessionHandler for listener watchdogs and for its
	 * waits on session creation, writes and acks.
	 */
	protected static final long PROCESSING_TIMEOUT_IN_MINUTES = 10;
	protected static final int KEEPALIVE_INTERVAL_IN_SECONDS = 20;
	protected static final int KEEPALIVE_TIMEOUT_IN_SECONDS = 10;
	
	protected final Log log = LogFactory.getLog(getClass());
		
	protected static final int DEFAULT_PORT = 4242;
	protected String host = "0.0.0.0";	// Bind socket on all network interfaces
	protected final int port;
	
	protected SessionListener sessionListener;
	protected MessageListener messageListener;
	protected MessageSentListener messageSentListener;
	
	/**
	 * Keepalive values are read only in sessionCreated, so changing them through the setters
	 * affects sessions created afterwards, not open ones.
	 */
	private int keepaliveTimeoutSeconds = KEEPALIVE_TIMEOUT_IN_SECONDS;
	private int keepaliveIntervalSeconds = KEEPALIVE_INTERVAL_IN_SECONDS;

	public AbstractCommunicator(Integer port) {		
		// The Integer is unboxed here, so a null port throws NullPointerException during
		// construction.
		this.port = port;		
	}

	/**
	 * Run by the container after construction and injection; final so that subclasses hook in
	 * through doInit instead.
	 */
	@PostConstruct
	public final void init() throws Exception {
		doInit();
	}

	protected abstract void doInit() throws Exception;
	
	@PreDestroy
	public void shutdown() {
		doShutdown();
	}
	
	protected abstract void doShutdown();

	@Override
	public void exceptionCaught(IoSession session, Throwable t) throws Exception {
		// An I/O error closes the session, which leads to sessionClosed and handler cleanup; any
		// other exception is only logged and the session stays open.
		if (t instanceof IOException) {
			log.warn("IO error in session " + session, t);
			SessionHelper.closeSession(session, false);
			return;
		}
		log.warn("Exception in session " + session + ":",t);
	}

	@Override
	public void messageReceived(IoSession session, Object msg) throws Exception {
		// The alias is set only by createSessionHandler, so a message arriving before that point
		// closes the session.
		String alias = (String) session.getAttribute(SessionHelper.ALIAS_KEY);
		if (alias == null) {
			log.warn("No alias found for session " + session + ", msg " + msg + ". Terminating session.");
			SessionHelper.closeSession(session, false);
			return;
		}		
		// Waits up to 30 seconds for the handler to be registered; if it never appears the message
		// is dropped but the session is kept open.
		AifudisSessionHandler sessionHandler = awaitHandlerForAlias(alias, 30, TimeUnit.SECONDS);
		if (sessionHandler == null) {
			log.warn("No session handler found for sender with alias " + alias);
			return;
		}
		sessionHandler.handleIncomingMessage((byte[])msg);
	}
	
	public void sendMessage(byte[] message, String alias) {
		// Waits at most 1 second for a handler, then queues the bytes with sendAsync and returns
		// without waiting for delivery or ack.
		AifudisSessionHandler sessionHandler = awaitHandlerForAlias(alias, 1, TimeUnit.SECONDS);
		if (sessionHandler == null) {
			log.warn("No session handler for alias " + alias + ". Message discarded");
			return;
		}
		sessionHandler.sendAsync(message);		
	}
	
	public void sendMessage(String text, String alias) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch branch cannot run;
			// for example "é" is sent as two bytes.
			sendMessage(text.getBytes("UTF-8"), alias);
		} catch (UnsupportedEncodingException e) {
			// Not happening
		}
	}
	
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		// Filters are appended in order, so the codec sits nearest the socket, the keepalive sees
		// decoded frames and the executor hands later events to a pool. With BOTH_IDLE and the
		// defaults, a ping goes out after 20 seconds with no reads or writes and a response is
		// needed within 10 seconds.
		session.setAttribute(SessionHelper.LOGGED_IN_KEY, Boolean.FALSE);
		// Byte array codec (with fixed length header)
		session.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new FixedLengthByteArrayCodecFactory()));
		// Keepalive filter
		session.getFilterChain().addLast("keepalive",
				new KeepAliveFilter(new PingPongKeepAliveMessageFactory(), 
						IdleStatus.BOTH_IDLE, 
						new KeepAliveRequestTimeoutHandler() {
							// Replaces the filter's default timeout handling: the session is
							// closed, which then runs sessionClosed.
							public void keepAliveRequestTimedOut(KeepAliveFilter filter,
									IoSession session) throws Exception {
								log.warn("Closing the session because a keep-alive response message was not received within " + filter.getRequestTimeout() + " second(s).");
								SessionHelper.closeSession(session, false);
							}
						},
						keepaliveIntervalSeconds, keepaliveTimeoutSeconds));
		// Executor filter
		session.getFilterChain().addLast("executorFilter", new ExecutorFilter(new UnorderedThreadPoolExecutor())); 
		log.info("Session created " + session);
	}	
	
	/**
	 * An older handler for the same alias is shut down and removed before the new one is
	 * registered; a failure there is logged and the new handler is still created.
	 */
	protected void createSessionHandler(IoSession session, String alias) {
		session.setAttribute(SessionHelper.ALIAS_KEY, alias);
		session.setAttribute(SessionHelper.LOGGED_IN_KEY, Boolean.TRUE);
		
		AifudisSessionHandler previous = getSessionHandler(alias);
		if (previous != null) {
			log.warn("Session handler already exists for alias " + alias + ". Terminating old session");
			try {
				previous.shutdown();
				removeSessionHandler(previous);
			} catch (Exception e) {
				log.warn("Error shutting down old session handler for alias " + alias, e);
			}
		}
		log.info("Creating new session handler for alias " + alias);		
		AifudisSessionHandler handler = new AifudisSessionHandler(session, sessionListener, messageListener, messageSentListener, alias);
		// Registered before init so alias lookups succeed at once; sends to it block in doSend
		// until init has notified the listener.
		addSessionHandler(alias, handler);
		handler.init();
	}

	/**
	 * Add the session handler.
	 * @param alias
	 * @param handler
	 */
	protected abstract void addSessionHandler(String alias, AifudisSessionHandler handler);

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		log.info("Session closed: " + session + ". Cleanup resources.");
		session.removeAttribute(SessionHelper.ALIAS_KEY);
		session.removeAttribute(SessionHelper.LOGGED_IN_KEY);
		// Each session has its own UnorderedThreadPoolExecutor from sessionCreated, so its threads
		// are stopped here.
		ExecutorFilter executorFilter = (ExecutorFilter) session.getFilterChain().get("executorFilter");
		if (executorFilter != null) {
			((UnorderedThreadPoolExecutor)executorFilter.getExecutor()).shutdown();
		}
		destroySessionHandler(session);
		log.info("Done cleaning up resources for session " + session);
	}

	/**
	 * Finds the handler by session; a session that closed before login has none and only logs a
	 * warning.
	 */
	protected void destroySessionHandler(IoSession session) {
		AifudisSessionHandler handler = getSessionHandler(session);
		if (handler == null) {
			log.warn("No session handler found for session " + session);
			return;
		}
		handler.shutdown();
		removeSessionHandler(handler);
	}
	
	/**
	 * Returns at once if the handler exists, otherwise polls every 10 ms; with waitTime 1 second
	 * that is about 100 checks. Returns null on timeout, or on interrupt after restoring the
	 * interrupt flag.
	 */
	public AifudisSessionHandler awaitHandlerForAlias(String alias, int waitTime, TimeUnit unit) {
		AifudisSessionHandler handler = getSessionHandler(alias);
		if (handler != null) {
			return handler;
		}
		long start = System.currentTimeMillis();
		long waitTimeMillis = unit.toMillis(waitTime); 
		while ((handler = getSessionHandler(alias)) == null && System.currentTimeMillis() <= start + waitTimeMillis) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}		
		return handler;
	}

	/**
	 * Get the session handler for an alias.  
	 * @param alias - Sender alias.
	 * @return A session handler, or null if none found.
	 */
	public abstract AifudisSessionHandler getSessionHandler(String alias);
	
	/**
	 * Get the session handler for a given IoSession.  
	 * @param session - Sender session handler is intended for.
	 * @return A session handler, or null if none was found.
	 */
	protected abstract AifudisSessionHandler getSessionHandler(IoSession session);

	/**
	 * Remove a given session handler.
	 * @param handler - SessionHandler to be removed.
	 */
	protected abstract void removeSessionHandler(AifudisSessionHandler handler);
	
	public void setSessionListener(SessionListener sessionListener) {
		this.sessionListener = sessionListener;
	}
	
	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}	
	
	public void setMessageSentListener(MessageSentListener messageSentListener) {
		this.messageSentListener = messageSentListener;
	}
	
	public SessionListener getSessionListener() {
		return this.sessionListener;
	}

	public void setKeepaliveTimeoutSeconds(int secs) {
		this.keepaliveTimeoutSeconds = secs;
	}

	public int getKeepaliveIntervalSeconds() {
		return keepaliveIntervalSeconds;
	}

	public void setKeepaliveIntervalSeconds(int keepaliveIntervalSeconds) {
		this.keepaliveIntervalSeconds = keepaliveIntervalSeconds;
	}

	public int getKeepaliveTimeoutSeconds() {
		return keepaliveTimeoutSeconds;
	}
	

}
