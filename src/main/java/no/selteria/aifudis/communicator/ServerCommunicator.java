/*
 * Accepts many client connections on one port and logs each client in by alias. A session whose
 * login flag is not yet set must first send an alias of 1 to 20 bytes. The server then calls
 * createSessionHandler and replies with ACK; later messages go to the parent class. Handlers are
 * kept in a concurrent map keyed by alias. The StatusServer that starts with this class reads that
 * map.
 */
package no.selteria.aifudis.communicator;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Class that utilizes its extended abstract parent to provide functionality
 * from the servers point of view.
 *
 */
public class ServerCommunicator extends AbstractCommunicator
{
	private IoAcceptor acceptor;
	/**
	 * Keyed by alias, so a second login with the same alias replaces the earlier entry in
	 * addSessionHandler.
	 */
	private Map<String, AifudisSessionHandler> activeSessions =
		new ConcurrentHashMap<String, AifudisSessionHandler>();
	private StatusServer statusServer;

	/**
	 * Constructor. Default port is 4242
	 */
	public ServerCommunicator()
	{
		this(DEFAULT_PORT);
	}

	/**
	 * Constructor. Optionally set the desired port.
	 *
	 * @param port
	 *            the port the communicator will bind to
	 */
	public ServerCommunicator(Integer port)
	{
		super(port);
	}

	@Override
	protected void doInit() throws Exception
	{
		acceptor = new NioSocketAcceptor();
		acceptor.setCloseOnDeactivation(true);
		((SocketSessionConfig) acceptor.getSessionConfig()).setReuseAddress(true);
		((SocketSessionConfig) acceptor.getSessionConfig()).setKeepAlive(true);
		((NioSocketAcceptor) acceptor).setReuseAddress(true);

		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		acceptor.setHandler(this);
		acceptor.bind(socketAddress);
		log.info("Listening on port: " + port + ", host: " + host);
		// The status server is optional: if it fails to start, the failure is logged and the main
		// acceptor stays bound.
		try
		{
			statusServer = new StatusServer(this);
			statusServer.init();
		}
		catch (Exception e)
		{
			log.warn("Unable to startup status server", e);
		}
	}

	@Override
	protected void doShutdown()
	{
		// Handlers are shut down before the acceptor is unbound and disposed. Then the map is
		// cleared, and the status server is stopped last.
		for (AifudisSessionHandler handler : activeSessions.values())
		{
			handler.shutdown();
		}

		if (acceptor != null)
		{
			acceptor.unbind();
			acceptor.dispose();
		}
		activeSessions.clear();
		shutdownStatusServer();
	}

	private void shutdownStatusServer()
	{
		if (statusServer == null) return;
		try
		{
			statusServer.shutdown();
		}
		catch (Exception e)
		{
			log.warn("Unable to shutdown status server", e);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object msg) throws Exception
	{
		Boolean loggedIn = (Boolean) session.getAttribute(SessionHelper.LOGGED_IN_KEY);
		if (loggedIn == null)
		{
			log.warn("Message received out of session. Ignoring message and closing session "
				+ session);
			SessionHelper.closeSession(session, false);
			return;
		}
		else if (loggedIn == Boolean.TRUE)
		{
			super.messageReceived(session, msg);
			return;
		}
		// Attempt to login new client

		byte[] bAlias = (byte[]) msg;
		// The limit counts encoded bytes, not characters: seven three-byte UTF-8 characters make
		// 21 bytes and are rejected.
		if (bAlias.length == 0 || bAlias.length > 20)
		{
			log.warn("Invalid alias received from client (length: " + bAlias.length
				+ "). Terminating session.");
			SessionHelper.closeSession(session, false);
			return;
		}
		String alias = new String(bAlias, "UTF-8");
		log.info("New login from client with alias " + alias + ", session " + session);
		super.createSessionHandler(session, alias);
		// ACK is written only after the handler has been created, so the client never sees ACK for
		// a login the server has not set up.
		session.write(SessionHelper.ACK);
	}

	@Override
	public AifudisSessionHandler getSessionHandler(String alias)
	{
		return activeSessions.get(alias);
	}

	@Override
	protected void addSessionHandler(String alias, AifudisSessionHandler handler)
	{
		activeSessions.put(alias, handler);
	}

	@Override
	protected void removeSessionHandler(AifudisSessionHandler handler)
	{
		// Removal goes by the handler's own alias, and only if this handler instance is still in
		// the map.
		if (activeSessions.containsValue(handler))
		{
			activeSessions.remove(handler.getAlias());
		}
	}

	@Override
	protected AifudisSessionHandler getSessionHandler(IoSession session)
	{
		// A linear scan over all handlers, comparing session identity.
		for (AifudisSessionHandler handler : activeSessions.values())
		{
			if (handler.getIoSession() == session)
			{
				return handler;
			}
		}
		return null;
	}

	/**
	 * Get a collection of all AifudisSessionHandler instances currently
	 * registered.
	 *
	 * @return active session handlers
	 */
	public Collection<AifudisSessionHandler> getActiveSessionHandlers()
	{
		// Returns the map's live values view, so later logins and logouts show up while a caller
		// is iterating.
		return activeSessions.values();
	}

	/**
	 * Returns the IoAcceptor implementation used for MINA
	 *
	 * @return MINA IoAcceptor
	 */
	public IoAcceptor getAcceptor()
	{
		return acceptor;
	}
}
