package server;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import server.brickblock.fwimpl.BBServer;
import server.framework.models.AbstractServer.CommType;
import server.testmodules.TestModule.TestType;

/**
 * Plays a game client on loopback over TCP or UDP: sends protocol messages, queues what the
 * server sends, answers ARQ: as a client does unless told not to, and sends DIS: on close.
 */
public class Client implements AutoCloseable {
	private final Socket tcp;
	private final DatagramSocket udp;
	private final InetSocketAddress server;
	/**
	 * Holds every message the reader thread got, without its trailing '|', in arrival order.
	 * expect and expectNone take out and drop the messages that do not match.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * When false, ARQ: requests are still queued but never answered, so the server sees this
	 * player stop responding.
	 */
	public volatile boolean answerAlive = true;
	/**
	 * When true, every message is sent straight back and nothing is queued. The ping and speed
	 * tests rely on this.
	 */
	public volatile boolean echo;

	public Client(int port, CommType commType) throws IOException {
		server = new InetSocketAddress("127.0.0.1", port);
		tcp = commType == CommType.tcp ? new Socket(server.getAddress(), port) : null;
		// Bound to loopback on a free port. The server tells UDP clients apart by this address.
		udp = commType == CommType.udp ? new DatagramSocket(0, server.getAddress()) : null;
		// A daemon thread, so a client that is never closed does not keep the JVM running.
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
	}

	/** A free loopback port for a server. */
	public static int freePort() throws IOException {
		// Port 0 lets the system choose a port. The socket is closed before returning so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts a TCP server as BrickBlock.main does. */
	public static BBServer tcpServer(int port, TestType testType) {
		return new BBServer(port, CommType.tcp, testType);
	}

	/** Starts a UDP server, whose constructor returns once this client's first message came. */
	public static BBServer udpServer(int port, TestType testType, Client first, String message) throws Exception {
		BBServer[] server = new BBServer[1];
		// The UDP constructor returns only after a first datagram has arrived, so it runs on its
		// own thread while this one keeps sending.
		Thread starter = new Thread(() -> server[0] = new BBServer(port, CommType.udp, testType));
		starter.start();
		// The message is sent again every 300 ms until the constructor returns, because a datagram
		// sent before the server has bound the port is lost.
		while (starter.isAlive()) {
			first.send(message);
			starter.join(300);
		}
		return server[0];
	}

	public void send(String message) throws IOException {
		// Every message ends in '|'. The server and the reader use it to split the byte stream
		// into messages.
		byte[] bytes = (message + "|").getBytes();
		if (tcp != null) {
			tcp.getOutputStream().write(bytes);
			tcp.getOutputStream().flush();
		} else {
			udp.send(new DatagramPacket(bytes, bytes.length, server));
		}
	}

	/** Sends PLR: with the given name and colour and returns the SSL: reply. */
	public String login(String name, int r, int g, int b) throws IOException {
		// The -1 comes back as the player's assigned team in the PLR: that the others receive.
		send("PLR:" + name + "," + r + "," + g + "," + b + ",0,-1,false,10,10,800,600");
		return expect("SSL:");
	}

	/**
	 * Logs a and b in; a makes a session and b joins it. Returns the session's, a's and b's ids,
	 * read from the replies.
	 */
	public static int[] playTogether(Client a, Client b) throws IOException {
		a.login("alice", 200, 0, 0);
		a.send("SES:-1");
		a.expect("STL:");
		// SSL: lists one group per session as id,name,...; with groups separated by ';'. The
		// highest id is taken to be the session a has just made.
		int session = Arrays.stream(b.login("bob", 0, 0, 200).substring(4).split(";"))
				.mapToInt(group -> Integer.parseInt(group.split(",")[0])).max().getAsInt();
		b.send("SES:" + session);
		// The PLR: that b receives describes a, and the one a receives describes b, so the ids
		// come back in the order session, a, b.
		return new int[] {session, senderOf(b.expect("PLR:")), senderOf(a.expect("PLR:"))};
	}

	/** Waits up to the given time for the condition. */
	public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	/** The sender id of a relayed message, ACT:id@... */
	public static int senderOf(String message) {
		// For example "RDY:17@true" gives 17. This assumes a four-character prefix such as "RDY:".
		return Integer.parseInt(message.substring(4, message.indexOf('@')));
	}

	/** The next message that starts with a match of the regular expression, skipping the others. */
	public String expect(String prefix) {
		return expect(prefix, 5000);
	}

	public String expect(String prefix, long millis) {
		String message = next(prefix, millis);
		if (message == null)
			fail("no " + prefix + " within " + millis + " ms");
		return message;
	}

	/**
	 * Messages that do not match and arrive during the wait are consumed as well.
	 */
	public void expectNone(String prefix, long millis) {
		assertNull(next(prefix, millis));
	}

	private String next(String prefix, long millis) {
		long end = System.currentTimeMillis() + millis;
		try {
			// One deadline covers the whole wait, not each message. A message that does not match
			// is dropped from the queue for good.
			for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
				String message = received.poll(left, TimeUnit.MILLISECONDS);
				// lookingAt anchors the pattern only at the start, so the prefix need not cover
				// the whole message.
				if (message != null && Pattern.compile(prefix).matcher(message).lookingAt())
					return message;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	private void read() {
		try {
			// Over TCP a read may end in the middle of a message, so the builder carries the
			// partial message over to the next read. Over UDP each datagram is read whole.
			InputStream in = tcp != null ? tcp.getInputStream() : null;
			StringBuilder message = new StringBuilder();
			byte[] buffer = new byte[1024];
			while (true) {
				int length;
				if (in != null) {
					length = in.read(buffer);
				} else {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					udp.receive(packet);
					length = packet.getLength();
				}
				// -1 means the server closed the TCP stream, and the thread ends.
				if (length < 0)
					return;
				for (int i = 0; i < length; i++) {
					// Each byte becomes one char, which is right only for single-byte text.
					char c = (char) buffer[i];
					message.append(c);
					if (c == '|') {
						handle(message.toString());
						message.setLength(0);
					}
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void handle(String message) throws IOException {
		if (echo) {
			// The '|' is removed because send adds one.
			send(message.substring(0, message.length() - 1));
			return;
		}
		message = message.substring(0, message.length() - 1);
		// ARQ: is answered with the same text, and still queued so a test can wait for it.
		if (message.startsWith("ARQ:") && answerAlive)
			send(message);
		received.add(message);
	}

	/** Leaves the server as a client does, with DIS:, and closes the socket. */
	@Override
	public void close() throws IOException {
		// DIS: goes first so the server drops this player before the socket closes.
		send("DIS:");
		try {
			Thread.sleep(100); // the server handles one leaving player at a time
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (tcp != null)
			tcp.close();
		else
			udp.close();
	}
}
