/*
 * Checks BBPlayer powerups and BBEventHandler.positionIsOccupied directly, without a server; each
 * player gets an unconnected datagram socket.
 */
package server.brickblock.fwimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import server.brickblock.objects.Powerup;
import server.brickblock.objects.SizeUp;
import server.brickblock.objects.SpeedUp;
import server.brickblock.objects.StrengthUp;
import server.framework.network.SocketWrapper;

/** The powerups a player picks up, and where players stand. */
class BBRulesTest {

	private static BBPlayer player() throws Exception {
		return new BBPlayer(new SocketWrapper(new DatagramSocket()), null, null);
	}

	@Test
	void powerupRaisesItsValueUntilItExpiresAndIsReportedOnce() throws Exception {
		BBPlayer player = player();
		Powerup[] powerups = {new SizeUp(1, 2, 1), new SpeedUp(1, 2, 1), new StrengthUp(1, 2, 1)};
		for (Powerup powerup : powerups) {
			int before = (Integer) powerup.getAffectedAttribute(player);
			player.pickUpPowerup(powerup);
			// Picking up adds the powerup's increment to the attribute it affects.
			assertEquals(before + powerup.getIncrement(), powerup.getAffectedAttribute(player));
		}
		assertTrue(player.getInactivePowerups().isEmpty());

		// 1100 ms lets all three powerups expire.
		Thread.sleep(1100);
		// Expired powerups come back in pickup order, and the attributes return to size 10, speed
		// 0 and strength 0.
		assertEquals(List.of(powerups), player.getInactivePowerups());
		assertEquals(10, player.getSize());
		assertEquals(0, player.getSpeed());
		assertEquals(0, player.getStrength());
		// Reading the list empties it, so each expiry is reported once.
		assertTrue(player.getInactivePowerups().isEmpty());
	}

	@Test
	void positionIsOccupiedByTheSquareOfAnEarlierPlayer() throws Exception {
		BBPlayer first = player();
		first.setPosition(new int[] {100, 100});
		BBPlayer second = player();
		second.setPosition(new int[] {300, 300});
		List<BBPlayer> players = List.of(first, second);

		// A position is occupied when both x and y lie within 10 of the first player's 100,100,
		// ends included. So 90 and 110 count, but 89 and 111 do not.
		assertTrue(BBEventHandler.positionIsOccupied(new int[] {105, 105}, players, 1));
		assertTrue(BBEventHandler.positionIsOccupied(new int[] {110, 110}, players, 1));
		assertTrue(BBEventHandler.positionIsOccupied(new int[] {100, 100}, players, 1));
		assertTrue(BBEventHandler.positionIsOccupied(new int[] {90, 95}, players, 1));
		assertFalse(BBEventHandler.positionIsOccupied(new int[] {89, 100}, players, 1));
		assertFalse(BBEventHandler.positionIsOccupied(new int[] {111, 105}, players, 1));
		assertFalse(BBEventHandler.positionIsOccupied(new int[] {105, 111}, players, 1));
		// The last argument limits the check to that many players from the start of the list: 0
		// checks none, and only 2 reaches the second player at 300,300.
		assertFalse(BBEventHandler.positionIsOccupied(new int[] {105, 105}, players, 0));
		assertFalse(BBEventHandler.positionIsOccupied(new int[] {305, 305}, players, 1));
		assertTrue(BBEventHandler.positionIsOccupied(new int[] {305, 305}, players, 2));
	}
}
