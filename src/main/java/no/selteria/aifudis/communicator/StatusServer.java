/*
 * Runs a line-based text console on the port just above the main server's port. Through it, an
 * operator can list the server's active session handlers or close one by alias. Each received line
 * is handed to a single-thread executor, so commands run one at a time in arrival order, and
 * doHandleIncomingMessage parses them. A session that sends nothing for 60 seconds is told so and
 * closed. shutdown stops the executor and unbinds the acceptor.
 */
package no.selteria.aifudis.communicator;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class StatusServer extends IoHandlerAdapter
{
	private static final int IDLE_SESSION_TIMEOUT_SECS = 60;
	private final static Log log = LogFactory.getLog(StatusServer.class);
	private IoAcceptor acceptor;
	private ServerCommunicator serverCommunicator;
	/**
	 * Being single-threaded keeps status commands from different console sessions in sequence.
	 * shutdownNow interrupts any command still running.
	 */
	private ExecutorService incomingExecutorService = Executors.newSingleThreadExecutor();

	public StatusServer(ServerCommunicator serverCommunicator)
	{
		this.serverCommunicator = serverCommunicator;

	}
	public void init() throws Exception
	{
		acceptor = new NioSocketAcceptor();
		acceptor.setCloseOnDeactivation(true);
		((SocketSessionConfig) this.acceptor.getSessionConfig()).setReuseAddress(true);
		((SocketSessionConfig) this.acceptor.getSessionConfig()).setKeepAlive(true);
		((NioSocketAcceptor) acceptor).setReuseAddress(true);
		// For example, a main server on port 4242 gets a status console on 4243.
		InetSocketAddress socketAddress = new InetSocketAddress(serverCommunicator.host, serverCommunicator.port + 1);
		// Outgoing lines end in CRLF. Incoming lines may end in either CR/LF form, because
		// decoding uses AUTO.
		TextLineCodecFactory codecFactory = new TextLineCodecFactory(Charset.forName("UTF-8"),
			LineDelimiter.WINDOWS, LineDelimiter.AUTO);
		ProtocolCodecFilter codec = new ProtocolCodecFilter(codecFactory);
		acceptor.getFilterChain().addLast("codec", codec);
		acceptor.setHandler(this);
		acceptor.bind(socketAddress);
		log.info("Listening on port: " + socketAddress.getPort());
	}
	
	public void shutdown() throws Exception
	{
		incomingExecutorService.shutdownNow();
		if (acceptor != null)
		{
			acceptor.unbind();
			acceptor.dispose();
		}
	}
	
	@Override
	public void messageReceived(final IoSession session, Object msg) throws Exception
	{
		this.incomingExecutorService.execute(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					doHandleIncomingMessage(session, (String) msg);
				}
				catch (Exception e)
				{
					log.warn("Error handling status command " + msg, e);
				}
			}
		});
	}
	
	@Override
	public void sessionIdle(final IoSession session, IdleStatus status) throws Exception {
		// A separate thread does the two-second wait for the goodbye message, so the wait does not
		// hold up the thread that delivered the idle event.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					session.write("Idle session is closed - bye, bye\n").await(2, TimeUnit.SECONDS);
					session.close(true);
				} catch (Exception e) {
					log.warn("Error closing idle session", e);
				}
			}
		}).start();
	}
	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		SocketSessionConfig sCfg = (SocketSessionConfig) session.getConfig();
		// Only read inactivity counts, so a console that keeps receiving output but sends nothing
		// is still closed after 60 seconds.
		sCfg.setReaderIdleTime(IDLE_SESSION_TIMEOUT_SECS);
		
		session.write("Talking to status server for " + serverCommunicator.getAcceptor().toString());
		session.write("\n");
	}
	private void doHandleIncomingMessage(IoSession session, String command) throws Exception
	{
		// Commands are matched without regard to case, so "QUIT", "Status" and "close" all work.
		if (command.equalsIgnoreCase("quit"))
		{
			session.write("bye, bye")
				.await(2, TimeUnit.SECONDS);
			session.close(true);
			return;
		}
		if (command.equalsIgnoreCase("status"))
		{
			session.write(serverCommunicator.getAcceptor().toString());
			session.write("Active session handlers:");
			for (AifudisSessionHandler handler : serverCommunicator.getActiveSessionHandlers())
			{
				session.write(handler.getStatus());
			}
			return;
		}
		// The (?is) flags make the match case-insensitive and let "." match line breaks.
		if (command.matches("(?is)close .+"))
		{
			// Runs of spaces are collapsed, so "CLOSE   bob" gives the alias "bob". Only the first
			// word after "close" is used.
			String alias = command.split(" +")[1];
			AifudisSessionHandler handler = serverCommunicator.getSessionHandler(alias);
			if (handler == null) session.write("No handler found for alias " + alias);
			else
			{
				// The close does not wait, so the reply is sent right away, even if the session is
				// still closing.
				SessionHelper.closeSession(handler.ioSession, false);
				session.write("close signal sent to session with alias " + alias);
			}
			return;
		}
		session.write("Unknown command " + command);
	}

}
