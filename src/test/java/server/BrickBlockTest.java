/*
 * Starts the program through its main method on a free port over TCP, then checks for a showing
 * Server GUI frame and a working login.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import server.framework.models.AbstractServer.CommType;

class BrickBlockTest {

	@Test
	void startsWithPortAndTransportShowsWindowAndListens() throws Exception {
		int port = Client.freePort();
		BrickBlock.main(new String[] {Integer.toString(port), "TCP"});

		assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> "Server GUI".equals(f.getTitle()) && f.isShowing()));
		try (Client client = new Client(port, CommType.tcp)) {
			// Fails unless SSL: arrives within 5 s.
			client.login("alice", 1, 2, 3);
		}
	}
}
