/*
 * Runs ServerCommunicator and ClientCommunicator end to end over loopback TCP, checking login,
 * acknowledged messaging, reconnection, keep-alive, shutdown of blocked senders and the status
 * server. Each test starts a server on a fresh port pair, where the next port holds the status
 * server. It then starts real clients or opens raw sockets that speak the length-prefixed frame
 * protocol by hand. A Recorder turns listener callbacks into strings on a blocking queue, so tests
 * assert the order of events with waits bounded at 15 seconds. Everything started is listed, and
 * the after-hook closes or shuts it down.
 */
package no.selteria.aifudis.communicator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Servers and clients on 127.0.0.1 and free ports; each test stops what it starts.
 */
public class CommunicatorTest {

	private static final String HOST = "127.0.0.1";
	private final List<AbstractCommunicator> communicators = new ArrayList<AbstractCommunicator>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	/**
	 * Port of the most recently started server, used by startClient, login and the status
	 * connection, so a client must be started after its server.
	 */
	private int port;

	@After
	public void stopAll() throws Exception {
		for (Socket socket : sockets) {
			socket.close();
		}
		// Clients were added after their server, so they stop first.
		for (int i = communicators.size() - 1; i >= 0; i--) {
			communicators.get(i).shutdown();
		}
	}

	@Test
	public void clientLogsInAndMessagesAreAckedBothWays() throws Exception {
		Recorder serverEvents = new Recorder();
		Recorder clientEvents = new Recorder();
		ServerCommunicator server = startServer(serverEvents, 0);
		ClientCommunicator client = startClient("alice", clientEvents);
		// Both sides report the alias online before any message is sent.
		assertEquals("online alice", serverEvents.next());
		assertEquals("online alice", clientEvents.next());

		server.sendMessage("to client", "alice");
		// The receiver's event must come before the sender's sent event, as with an acknowledged
		// delivery.
		assertEquals("received alice to client", clientEvents.next());
		assertEquals("sent alice to client", serverEvents.next());

		// The client's handler is looked up under its own alias, and send returns true once
		// delivery succeeds.
		assertTrue(client.getSessionHandler("alice").send("to server".getBytes(StandardCharsets.UTF_8)));
		assertEquals("received alice to server", serverEvents.next());
		assertEquals("sent alice to server", clientEvents.next());

		// The client reports offline first, and the server follows once the connection drops.
		client.shutdown();
		assertEquals("offline alice", clientEvents.next());
		assertEquals("offline alice", serverEvents.next());
	}

	@Test
	public void clientLogsInAgainAfterServerClosesItsSession() throws Exception {
		Recorder serverEvents = new Recorder();
		ServerCommunicator server = startServer(serverEvents, 0);
		startClient("bob", new Recorder());
		assertEquals("online bob", serverEvents.next());

		// Closing the server's side of bob's session makes the client log in again, which the
		// server sees as offline and then online.
		SessionHelper.closeSession(server.getSessionHandler("bob").getIoSession(), false);
		assertEquals("offline bob", serverEvents.next());
		assertEquals("online bob", serverEvents.next());
	}

	@Test
	public void loginRejectsBadAliasesAndReplacesAnEarlierLogin() throws Exception {
		ServerCommunicator server = startServer(new Recorder(), 0);
		// An empty alias and a 21-byte alias are both refused by closing the connection, while the
		// 20-byte alias below is accepted.
		assertClosed(login(new byte[0]));
		assertClosed(login(new byte[21]));

		byte[] alias = "twenty-chars-alias-1".getBytes(StandardCharsets.UTF_8);
		Socket first = login(alias);
		assertArrayEquals(SessionHelper.ACK, readFrame(first));
		// A second login with the same alias replaces the first, so the first socket is closed.
		Socket second = login(alias);
		assertArrayEquals(SessionHelper.ACK, readFrame(second));
		assertClosed(first);
		// The server's remote port for the alias equals the second socket's local port, so the
		// handler belongs to the newer connection.
		InetSocketAddress peer = (InetSocketAddress) server.getSessionHandler("twenty-chars-alias-1").getIoSession().getRemoteAddress();
		assertEquals(second.getLocalPort(), peer.getPort());
	}

	@Test
	public void listenerExceptionLeavesMessageUnackedAndClosesSession() throws Exception {
		Recorder serverEvents = new Recorder();
		// Makes the server's message listener throw on every message.
		serverEvents.failOnMessage = true;
		Recorder clientEvents = new Recorder();
		startServer(serverEvents, 0);
		ClientCommunicator client = startClient("dave", clientEvents);
		assertEquals("online dave", clientEvents.next());

		// The message is never acknowledged, so send returns false and the server closes the
		// session, which the client reports as offline.
		assertFalse(client.getSessionHandler("dave").send("refused".getBytes(StandardCharsets.UTF_8)));
		assertEquals("offline dave", clientEvents.next());
	}

	@Test
	public void shutdownEndsBlockingSendsStillQueued() throws Exception {
		ServerCommunicator server = startServer(new Recorder(), 0);
		// A raw peer that logs in but never acknowledges anything, so sends to it stay blocked.
		Socket unacking = login("hana".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(SessionHelper.ACK, readFrame(unacking));
		final AifudisSessionHandler handler = server.getSessionHandler("hana");
		Callable<Boolean> send = new Callable<Boolean>() {
			public Boolean call() {
				return handler.send("never acked".getBytes(StandardCharsets.UTF_8));
			}
		};
		ExecutorService senders = Executors.newFixedThreadPool(2);
		try {
			Future<Boolean> waitingForAck = senders.submit(send);
			// Reading the frame shows the first send is out and waiting for its acknowledgement
			// before the second send is submitted.
			readFrame(unacking);
			Future<Boolean> queued = senders.submit(send);
			// Waits until the second send sits in the handler's queue behind the first.
			while (handler.queueSize() == 0) {
				Thread.sleep(10);
			}
			// Shutting down the handler must release both the send in flight and the queued send
			// with false.
			handler.shutdown();
			assertFalse(waitingForAck.get(15, TimeUnit.SECONDS));
			assertFalse(queued.get(15, TimeUnit.SECONDS));
		} finally {
			// Interrupts any sender still blocked when an assertion fails or times out.
			senders.shutdownNow();
		}
	}

	@Test
	public void keepAliveKeepsAnsweringPeerAndDropsSilentOne() throws Exception {
		// Keep-alive interval and timeout are both 1 second.
		startServer(new Recorder(), 1);
		Recorder clientEvents = new Recorder();
		ClientCommunicator client = startClient("erin", clientEvents);
		assertEquals("online erin", clientEvents.next());

		// frank logs in raw and never answers pings.
		Socket silent = login("frank".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(SessionHelper.ACK, readFrame(silent));
		// The server pings the silent peer and, when no reply comes, closes the socket after the
		// timeout.
		assertArrayEquals("ping".getBytes(), readFrame(silent));
		assertClosed(silent);
		// The real client answers pings, so it stays connected and no offline event is queued.
		assertTrue(client.getSessionHandler("erin").isConnected());
		assertNull(clientEvents.events.poll());
	}

	@Test
	public void statusServerAnswersItsCommands() throws Exception {
		Recorder serverEvents = new Recorder();
		startServer(serverEvents, 0);
		startClient("gina", new Recorder());
		assertEquals("online gina", serverEvents.next());

		// The status server listens on the port after the communicator's.
		Socket socket = connect(port + 1);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = socket.getOutputStream();
		assertTrue(nextLine(in).startsWith("Talking to status server for"));
		command(out, "status");
		// Skips one line of status output before the handler list.
		nextLine(in);
		assertEquals("Active session handlers:", nextLine(in));
		assertTrue(nextLine(in).startsWith("[gina] : created: "));
		command(out, "close gina");
		assertEquals("close signal sent to session with alias gina", nextLine(in));
		// The close command ends the session, which the server's listener reports as offline.
		assertEquals("offline gina", serverEvents.next());
		command(out, "close nobody");
		assertEquals("No handler found for alias nobody", nextLine(in));
		command(out, "hello");
		assertEquals("Unknown command hello", nextLine(in));
		command(out, "quit");
		assertEquals("bye, bye", nextLine(in));
		// After quit the server closes the connection, so readLine returns null.
		assertNull(in.readLine());
	}

	/**
	 * Binds to loopback on a new port pair and sets keep-alive only for a positive value, so 0
	 * keeps the defaults. Listeners are registered and the server is listed before init, so
	 * startup events are caught and the server is shut down even if init throws.
	 */
	private ServerCommunicator startServer(Recorder recorder, int keepaliveSeconds) throws Exception {
		port = freePortPair();
		ServerCommunicator server = new ServerCommunicator(port);
		server.host = HOST;
		if (keepaliveSeconds > 0) {
			server.setKeepaliveIntervalSeconds(keepaliveSeconds);
			server.setKeepaliveTimeoutSeconds(keepaliveSeconds);
		}
		recorder.register(server);
		communicators.add(server);
		server.init();
		return server;
	}

	/**
	 * Connects to the last started server's port, and registering before init catches the first
	 * online event.
	 */
	private ClientCommunicator startClient(String alias, Recorder recorder) throws Exception {
		ClientCommunicator client = new ClientCommunicator(HOST, port, alias);
		recorder.register(client);
		communicators.add(client);
		client.init();
		return client;
	}

	/** A port whose successor, the status server's port, is free too. */
	private static int freePortPair() throws Exception {
		// Binds an ephemeral port and then tries its successor, retrying while the successor is
		// taken. Both sockets close on leaving, so the pair is free again for the server.
		while (true) {
			try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
				try (ServerSocket second = new ServerSocket(first.getLocalPort() + 1, 1, first.getInetAddress())) {
					return first.getLocalPort();
				} catch (IOException e) {
					// taken, try another
				}
			}
		}
	}

	private Socket connect(int toPort) throws Exception {
		Socket socket = new Socket(HOST, toPort);
		sockets.add(socket);
		// A 15-second read timeout makes a read from a stuck server throw instead of hanging the
		// test.
		socket.setSoTimeout(15000);
		return socket;
	}

	/** A raw peer that sends a framed alias, as ClientCommunicator does. */
	private Socket login(byte[] alias) throws Exception {
		Socket socket = connect(port);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// Same framing as the codec: a 4-byte big-endian length, then the bytes.
		out.writeInt(alias.length);
		out.write(alias);
		out.flush();
		return socket;
	}

	private static byte[] readFrame(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// readInt throws EOFException when the peer closes before a header arrives.
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		return frame;
	}

	private static void assertClosed(Socket socket) throws Exception {
		try {
			// Any readable frame fails the test, and end of stream arrives as EOFException, which
			// passes. A read timeout raises a different exception and so fails the test.
			fail("Unexpected frame " + Arrays.toString(readFrame(socket)));
		} catch (EOFException e) {
			// closed by the server
		}
	}

	private static void command(OutputStream out, String command) throws Exception {
		out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Returns the first non-empty line, or null at end of stream.
	 */
	private static String nextLine(BufferedReader in) throws Exception {
		String line;
		while ((line = in.readLine()) != null && line.isEmpty()) {
			// the greeting is followed by empty lines
		}
		return line;
	}

	/** Records every listener callback as one line, in the order they happen. */
	private static class Recorder implements SessionListener, MessageListener, MessageSentListener {
		/**
		 * Unbounded queue filled from communicator threads and drained by the test thread.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Read on communicator threads, hence volatile.
		 */
		volatile boolean failOnMessage;

		void register(AbstractCommunicator communicator) {
			communicator.setSessionListener(this);
			communicator.setMessageListener(this);
			communicator.setMessageSentListener(this);
		}

		String next() throws InterruptedException {
			// Returns null after 15 seconds without an event, which fails the equality asserts
			// instead of hanging.
			return events.poll(15, TimeUnit.SECONDS);
		}

		public void connected(boolean isConnected, AifudisSessionHandler sessionHandler) {
			events.add((isConnected ? "online " : "offline ") + sessionHandler.getAlias());
		}

		public void messageReceived(byte[] message, String sourceAlias) {
			if (failOnMessage) {
				// The exception propagates out of the listener, which is how
				// listenerExceptionLeavesMessageUnackedAndClosesSession provokes the
				// unacknowledged message.
				throw new IllegalStateException("listener failure");
			}
			events.add("received " + sourceAlias + " " + new String(message, StandardCharsets.UTF_8));
		}

		public void messageSent(byte[] message, String targetAlias) {
			events.add("sent " + targetAlias + " " + new String(message, StandardCharsets.UTF_8));
		}
	}
}
