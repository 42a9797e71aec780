/*
 * Keeps the session of one client connection and the time of the last attempt to open it. connect
 * blocks until the connector's future completes and stores the resulting session. A runtime
 * failure is only logged, and the previous session stays in place. isConnected needs both a
 * session and a live connection, and terminate closes the session through SessionHelper.
 */
package no.selteria.aifudis.communicator;

import java.net.SocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketConnector;

/**
 * Holds the one connection of a ClientCommunicator.
 */
public class ClientSupport
{
	private final static Log log = LogFactory.getLog(ClientSupport.class);
	private volatile IoSession session;
	private volatile long lastConnectionAttemptTime = 0;

	public boolean isConnected()
	{
		return session != null && session.isConnected();
	}

	public long getLastConnectionAttemptTime()
	{
		return lastConnectionAttemptTime;
	}

	public void connect(SocketConnector socketConnector, SocketAddress socketAddress)
	{
		// Stamped before connecting, so a failed attempt still updates the time.
		lastConnectionAttemptTime = System.currentTimeMillis();
		try
		{
			ConnectFuture connectFuture = socketConnector.connect(socketAddress);
			connectFuture.awaitUninterruptibly();
			session = connectFuture.getSession();
		}
		catch (RuntimeException e)
		{
			log.warn("Unable to connect to " + socketAddress + ": " + e.getMessage());
		}
	}

	public void terminate()
	{
		SessionHelper.closeSession(session, false);
	}
}
