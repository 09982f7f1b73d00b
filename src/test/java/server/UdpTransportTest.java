package server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import server.framework.models.AbstractServer.CommType;

/** Job 15: the game over datagrams, each client told apart by its address, also after all have left. */
class UdpTransportTest {

	@Test
	void clientsPlayOverDatagrams() throws Exception {
		int port = Client.freePort();
		try (Client a = new Client(port, CommType.udp)) {
			// The server is started only after a exists, because its constructor waits for a first
			// datagram. a's login is that datagram.
			Client.udpServer(port, null, a, "PLR:alice,200,0,0,0,-1,false,10,10,800,600");
			a.expect("SSL:");
			try (Client b = new Client(port, CommType.udp)) {
				int[] ids = Client.playTogether(a, b);
				a.send("RDY:true");
				assertEquals("RDY:" + ids[1] + "@true", b.expect("RDY:"));
				b.send("FRC:1,2");
				assertEquals("FRC:" + ids[2] + "@1,2", a.expect("FRC:"));
				a.send("DIS:");
				assertEquals("DIS:" + ids[1] + "@", b.expect("DIS:"));
			}
			// A fresh client, after every player has left, shows that the server still receives
			// datagrams.
			try (Client c = new Client(port, CommType.udp)) { // every player has left; the server still reads
				c.login("cy", 0, 200, 0);
				c.send("SES:-1");
				c.expect("STL:");
			}
		}
	}
}
