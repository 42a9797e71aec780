package no.selteria.aifudis.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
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
	private int port;

	@After
	public void stopAll() throws Exception {
		// Clients were added after their server, so they stop first.
		for (int i = communicators.size() - 1; i >= 0; i--) {
			communicators.get(i).shutdown();
		}
	}

	@Test
	public void clientLogsInAndMessagesAreAckedBothWays() throws Exception {
		Recorder serverEvents = new Recorder();
		Recorder clientEvents = new Recorder();
		ServerCommunicator server = startServer(serverEvents);
		ClientCommunicator client = startClient("alice", clientEvents);
		assertEquals("online alice", serverEvents.next());
		assertEquals("online alice", clientEvents.next());

		server.sendMessage("to client", "alice");
		assertEquals("received alice to client", clientEvents.next());
		assertEquals("sent alice to client", serverEvents.next());

		assertTrue(client.getSessionHandler("alice").send("to server".getBytes(StandardCharsets.UTF_8)));
		assertEquals("received alice to server", serverEvents.next());
		assertEquals("sent alice to server", clientEvents.next());

		client.shutdown();
		assertEquals("offline alice", clientEvents.next());
		assertEquals("offline alice", serverEvents.next());
	}

	@Test
	public void clientLogsInAgainAfterServerClosesItsSession() throws Exception {
		Recorder serverEvents = new Recorder();
		ServerCommunicator server = startServer(serverEvents);
		startClient("bob", new Recorder());
		assertEquals("online bob", serverEvents.next());

		SessionHelper.closeSession(server.getSessionHandler("bob").getIoSession(), false);
		assertEquals("offline bob", serverEvents.next());
		assertEquals("online bob", serverEvents.next());
	}

	private ServerCommunicator startServer(Recorder recorder) throws Exception {
		port = freePortPair();
		ServerCommunicator server = new ServerCommunicator(port);
		server.host = HOST;
		recorder.register(server);
		communicators.add(server);
		server.init();
		return server;
	}

	private ClientCommunicator startClient(String alias, Recorder recorder) throws Exception {
		ClientCommunicator client = new ClientCommunicator(HOST, port, alias);
		recorder.register(client);
		communicators.add(client);
		client.init();
		return client;
	}

	/** A port whose successor, the status server's port, is free too. */
	private static int freePortPair() throws Exception {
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

	/** Records every listener callback as one line, in the order they happen. */
	private static class Recorder implements SessionListener, MessageListener, MessageSentListener {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		void register(AbstractCommunicator communicator) {
			communicator.setSessionListener(this);
			communicator.setMessageListener(this);
			communicator.setMessageSentListener(this);
		}

		String next() throws InterruptedException {
			return events.poll(15, TimeUnit.SECONDS);
		}

		public void connected(boolean isConnected, AifudisSessionHandler sessionHandler) {
			events.add((isConnected ? "online " : "offline ") + sessionHandler.getAlias());
		}

		public void messageReceived(byte[] message, String sourceAlias) {
			events.add("received " + sourceAlias + " " + new String(message, StandardCharsets.UTF_8));
		}

		public void messageSent(byte[] message, String targetAlias) {
			events.add("sent " + targetAlias + " " + new String(message, StandardCharsets.UTF_8));
		}
	}
}
