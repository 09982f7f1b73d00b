/*
 * Plays two-player games on one shared TCP server. Each test joins alice (a) and bob (b) in a
 * session with Client.playTogether, then checks what each of them receives. Since expect drops
 * every message it skips, the order of the expect calls also checks the order in which the server
 * sends.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.framework.models.AbstractServer.CommType;

/** Jobs 6 to 11: a game started, played and ended by its limits, powerups and relayed messages. */
class GameJobsTest {
	private static int port;

	@BeforeAll
	static void startServer() throws Exception {
		port = Client.freePort();
		// One server with no test module serves every test here; its reference is not kept.
		Client.tcpServer(port, null);
	}

	private static Client client() throws Exception {
		return new Client(port, CommType.tcp);
	}

	@Test
	void startSendsTrapAndPositionsThenJoinGetsTheTrap() throws Exception {
		try (Client a = client(); Client b = client()) {
			// ids[1] is alice's id, read from the PLR: bob got; ids[2] is bob's.
			int[] ids = Client.playTogether(a, b);
			a.send("STA:");
			String trap = a.expect("TRA:");
			assertTrue(trap.matches("TRA:\\d+,\\d+"), trap);
			// The field size 800,600 that login sent comes back first in STA:.
			assertTrue(a.expect("STA:").matches("STA:800,600,-?\\d+,-?\\d+"));
			assertEquals(trap, b.expect("TRA:"));
			b.expect("STA:800,600,");
			String positions = b.expect("POS:");
			assertTrue(positions.matches("POS:(-?\\d+,-?\\d+,-?\\d+;?)+") && positions.contains(ids[1] + ","), positions);
			b.send("STA:");
			assertEquals(trap, b.expect("TRA:"));
		}
	}

	@Test
	void positionsAreBroadcast() throws Exception {
		try (Client a = client(); Client b = client()) {
			int[] ids = Client.playTogether(a, b);
			a.send("STA:");
			a.expect("STA:");
			a.send("POS:5,6");
			// Alice's triple may stand anywhere in the list, ending at ';' or at the end of the
			// message.
			b.expect("POS:(.*;)?" + ids[1] + ",5,6(;|$)", 1000);
		}
	}

	@Test
	void scoreCostsAPointMovesToACornerAndEndsTheGameAtTheLimit() throws Exception {
		try (Client a = client(); Client b = client()) {
			int[] ids = Client.playTogether(a, b);
			a.send("SET:Score limit,2");
			a.send("STA:");
			a.expect("STA:");
			a.send("SCR:");
			// One point drops alice to -1 and puts her at x 0 or 790 and y 0 or 590.
			b.expect("SCR:" + ids[1] + "@-1,(0|790),(0|590)$");
			a.expect("SCR:" + ids[1] + "@-1,");
			a.send("SCR:");
			// The second point reaches the limit of 2. SCR: at -2 is expected after GAM:, because
			// waiting for GAM: would otherwise skip and drop it.
			assertEquals("GAM:alice lost the game!", b.expect("GAM:"));
			b.expect("SCR:" + ids[1] + "@-2,");
		}
	}

	@Test
	void timeLimitEndsTheGame() throws Exception {
		try (Client a = client(); Client b = client()) {
			Client.playTogether(a, b);
			a.send("SET:Time limit,1");
			a.send("STA:");
			a.expect("STA:");
			assertEquals("GAM:Time is up!", b.expect("GAM:", 3000));
		}
	}

	@Test
	void playerLimitEndsTheGameAndTheStarterIsStillServed() throws Exception {
		try (Client a = client(); Client b = client()) {
			int[] ids = Client.playTogether(a, b);
			a.send("SET:Players,1");
			a.send("STA:");
			// A limit of one player against two in the session ends the game at once for both.
			assertEquals("GAM:Too many players: 2", a.expect("GAM:"));
			assertEquals("GAM:Too many players: 2", b.expect("GAM:"));
			// After the game ends, alice's DIS: is still relayed under her id.
			a.send("DIS:");
			assertEquals("DIS:" + ids[1] + "@", b.expect("DIS:"));
		}
	}

	@Test
	void powerupSpawnsIsPickedUpAndExpires() throws Exception {
		try (Client a = client(); Client b = client()) {
			int[] ids = Client.playTogether(a, b);
			a.send("STA:");
			String powerup = a.expect("PUA:", 17000).substring(4);
			// There are three kinds: SIZ and STR with last value 5, and SPD with 2.
			assertTrue(powerup.matches("(SIZ,-?\\d+,-?\\d+,5|STR,-?\\d+,-?\\d+,5|SPD,-?\\d+,-?\\d+,2)"), powerup);
			a.send("PUR:" + powerup);
			b.expect("PUR:" + ids[1] + "@" + powerup + "$");
			String before = powerup.startsWith("SIZ") ? "10" : "0";
			String name = powerup.substring(0, powerup.lastIndexOf(',') + 1);
			// On expiry, PIN: repeats the kind and position with the value back at its base: 10
			// for size, 0 otherwise.
			b.expect("PIN:" + ids[1] + "@" + name + before + "$", 12000);
		}
	}

	@Test
	void gameMessagesAreRelayedToTheOthers() throws Exception {
		try (Client a = client(); Client b = client()) {
			int[] ids = Client.playTogether(a, b);
			for (String message : new String[] {"FRC:1,2", "TRA:3,4", "PUA:SIZ,5,6,5", "PIN:SPD,7,8,2"}) {
				a.send(message);
				assertEquals(message.replace(":", ":" + ids[1] + "@"), b.expect(message.substring(0, 4)));
			}
			// The sender does not get its own relayed messages back.
			a.expectNone("FRC:", 300);
		}
	}
}
