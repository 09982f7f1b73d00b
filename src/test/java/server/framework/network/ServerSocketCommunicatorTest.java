/*
 * Checks ServerSocketCommunicator.close on a real loopback connection: queued messages go out
 * before the socket closes, and close returns even when the peer never reads.
 */
package server.framework.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ServerSocketCommunicatorTest {
	@Test
	void closeSendsWhatIsQueuedFirst() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			// Repeats with ten fresh connections, and every round must pass.
			for (int i = 0; i < 10; i++) {
				try (Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
					ServerSocketCommunicator communicator = new ServerSocketCommunicator(new SocketWrapper(server.accept()), null);
					communicator.sendMessage("DIS:|", false);
					communicator.close();
					client.setSoTimeout(2000);
					InputStream in = client.getInputStream();
					// Expects exactly the five queued bytes, then the end of the stream. The 2 s
					// read timeout keeps a hang from blocking the test.
					assertEquals("DIS:|", new String(in.readNBytes(5)));
					assertEquals(-1, in.read());
				}
			}
		}
	}

	@Test
	void closeDoesNotWaitForAClientThatStoppedReading() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
				Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
			ServerSocketCommunicator communicator = new ServerSocketCommunicator(new SocketWrapper(server.accept()), null);
			assertTimeoutPreemptively(Duration.ofSeconds(2), () -> {
				// 200 messages of 65536 bytes, about 13 MB, are queued while the client never
				// reads. The whole loop and close must end within 2 s.
				for (int i = 0; i < 200; i++)
					communicator.sendMessage("x".repeat(65536), false);
				communicator.close();
			});
		}
	}
}
