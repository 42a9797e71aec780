/*
 * Keeps one outgoing connection to a server alive and runs the client side of the login exchange.
 * doInit starts a background ConnectionWorker that keeps trying to connect until doShutdown sets
 * terminate and wakes it. When a session opens, the client sends its alias. It then handles only
 * the server's ACK reply, which makes it call createSessionHandler. After that, messages go to the
 * parent class. The single handler registered for the session is kept in one field, which the
 * lookup and removal methods read and clear.
 */
package no.selteria.aifudis.communicator;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Class that utilizes its extended abstract parent to provide functionality
 * from the clients point of view. Unlike the Server class, this class can only
 * handle one connection (by design)
 * 
 */
public class ClientCommunicator extends AbstractCommunicator
{
	/**
	 * Used twice: as the minimum gap between connection attempts and as the longest time the
	 * worker sleeps between checks.
	 */
	private static final long RECONNECTION_DELAY = 5000;
	private AifudisSessionHandler handler;
	private final SocketConnector socketConnector;
	private final SocketAddress socketAddress;
	private boolean terminate = false;
	private ClientSupport clientSupport;
	private ConnectionWorker connectionWorker;
	private final String alias;
	/**
	 * Makes messageReceived run one call at a time, so the login-state check and the handler
	 * creation for the ACK never interleave.
	 */
	private ReentrantLock incomingMessageLock = new ReentrantLock();
	
	@Override
	protected void addSessionHandler(String alias, AifudisSessionHandler handler)
	{
		this.handler = handler;
	}
	
	public ClientCommunicator(String host, Integer port, String alias)
	{
		// A null port falls back to DEFAULT_PORT, and the rest of the constructor uses the
		// resolved this.port. A null host gives the wildcard address with that port.
		super(port != null ? port : DEFAULT_PORT);
		this.alias = alias;
		socketConnector = new NioSocketConnector();
		socketConnector.setConnectTimeoutMillis(30000);
		socketConnector.setHandler(this);
		if (host != null) socketAddress = new InetSocketAddress(host, this.port);
		else socketAddress = new InetSocketAddress(this.port);
	}
	
	@Override
	protected void doInit() throws Exception
	{
		terminate = false;
		clientSupport = new ClientSupport();
		connectionWorker = new ConnectionWorker();
		// The worker runs on its own thread, so doInit returns before any connection is made.
		new Thread(connectionWorker).start();
		log.info("[" + this.alias + "] Client communicator initialized (alias:" + alias + ", port:" + port + ")");
	}
	
	@Override
	protected void doShutdown()
	{
		terminate = true;
		// Notifying the worker's monitor cuts short its wait, so it sees terminate at once instead
		// of after up to five seconds.
		if (connectionWorker != null) synchronized (connectionWorker)
		{
			connectionWorker.notifyAll();
		}
		if (this.handler != null) this.handler.shutdown();
		if (clientSupport != null) clientSupport.terminate();
		if (socketConnector != null) socketConnector.dispose();
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		super.sessionCreated(session);
		// The alias is the first thing sent on every new session. The server reads it as the login
		// request and answers with ACK.
		session.write(alias.getBytes("UTF-8"));
	}

	@Override
	public void messageReceived(IoSession session, Object msg) throws Exception
	{
		incomingMessageLock.lock();
		try {
			Boolean loggedIn = (Boolean) session.getAttribute(SessionHelper.LOGGED_IN_KEY);
			// A null flag means the session was closed or never set up, because closeSession
			// removes this attribute. True means login is done. Any other value means the client
			// is still waiting for ACK.
			if (loggedIn == null)
			{
				log.warn("[" + this.alias + "] Message received out of session. Ignoring message and closing session " + session);
				SessionHelper.closeSession(session, false);
				return;
			}
			else if (loggedIn == Boolean.TRUE)
			{
				super.messageReceived(session, msg);
				return;
			}
			
			byte[] bMsg = (byte[]) msg;
			// Any reply other than the exact ACK bytes ends the session without creating a
			// handler.
			if (Arrays.equals(SessionHelper.ACK, bMsg))
			{
				super.createSessionHandler(session, alias);
			}
			else
			{
				log.warn("[" + this.alias + "] Expected login ACK from server, got something else. Terminating session " + session);
				SessionHelper.closeSession(session, false);
			}
		} finally {
			incomingMessageLock.unlock();
		}
	}
	
	@Override
	public AifudisSessionHandler getSessionHandler(String alias)
	{
		// TODO: Ignores requests for anything but the default handler!
		return handler;
	}
	
	@Override
	protected AifudisSessionHandler getSessionHandler(IoSession session)
	{
		// The handler is returned only if it is bound to this exact session object, so a stale
		// session from an earlier connection gets null.
		if (handler == null) return null;
		else if (handler.ioSession == session) return handler;
		else return null;
	}
	
	public String getAlias()
	{
		return alias;
	}
	
	@Override
	protected void removeSessionHandler(AifudisSessionHandler handler)
	{
		if (this.handler == handler) this.handler = null;
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		super.sessionClosed(session);
	}
	
	private class ConnectionWorker implements Runnable
	{
		@Override
		public void run()
		{
			while (!terminate)
			{
				// For example, if the last attempt was at 10000 ms, a check at 14000 ms skips
				// connecting and one at 15000 ms connects again.
				if (!clientSupport.isConnected() && isTimeout(clientSupport.getLastConnectionAttemptTime(), RECONNECTION_DELAY))
				{
					log.info("[" + alias + "] Connecting to "+socketAddress);
					clientSupport.connect(socketConnector, socketAddress);
				}

				synchronized (this) {
					try {
						wait(RECONNECTION_DELAY);
					} catch (InterruptedException e) {
						// The interrupt flag is restored, and the loop is left as if it had been
						// told to terminate.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
            if (log.isInfoEnabled()) log.info("[" + alias + "] Exiting connection worker thread for client protocol handler");
		}
	}
	
	private static boolean isTimeout(long time, long timeOut)
	{
		long now = System.currentTimeMillis();
		return now >= time + timeOut;
	}
}
