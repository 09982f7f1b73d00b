/*
 * Checks session handling on one shared TCP server: login lists, joining, relayed ready, setting
 * and leave messages, the alive check, and the server window. The window checks find SessionPanel
 * components in the frame's content pane and paint them into an image to look for player colours.
 * The thread check counts threads running ServerSocketCommunicator's inner classes.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.brickblock.fwimpl.BBServer;
import server.framework.gui.SessionPanel;
import server.framework.models.AbstractServer.CommType;

/** Jobs 2 to 5 and 12 to 14: logging in, sessions, ready, settings, alive check, leaving, window. */
class SessionJobsTest {
	private static int port;
	/**
	 * Kept so the window checks can read its GUI.
	 */
	private static BBServer server;

	@BeforeAll
	static void startServer() throws Exception {
		port = Client.freePort();
		server = Client.tcpServer(port, null);
	}

	private static Client client() throws Exception {
		return new Client(port, CommType.tcp);
	}

	@Test
	void loginRepliesWithOneGroupPerSession() throws Exception {
		try (Client a = client(); Client b = client()) {
			assertEquals("SSL:", a.login("alice", 200, 0, 0));
			a.send("SES:-1");
			a.expect("STL:");
			String sessions = b.login("bob", 0, 0, 200);
			// The back reference makes the name end in the session's own id, followed by 1 player
			// and 8. The whole reply must be this one group.
			assertTrue(sessions.matches("SSL:(\\d+),Session #\\1,1,8"), sessions);
		}
	}

	@Test
	void joiningSendsTeamSettingsAndThePlayersAlreadyThere() throws Exception {
		try (Client a = client(); Client b = client()) {
			a.login("alice", 200, 0, 0);
			a.send("SES:-1");
			int teamA = Integer.parseInt(a.expect("TEA:").substring(4));
			String settings = a.expect("STL:");
			for (String setting : new String[] {"Score limit,5", "Time limit,0", "Teams enabled,false", "Players,8"})
				assertTrue(settings.contains(setting), settings);
			String session = b.login("bob", 0, 0, 200).substring(4).split(",")[0];
			b.send("SES:" + session);
			// Teams are 0 and 1, so bob gets the one alice did not.
			assertEquals("TEA:" + (1 - teamA), b.expect("TEA:"));
			b.expect("STL:");
			// Bob receives alice's login record under her id, with her team filled in.
			assertTrue(b.expect("PLR:").matches("PLR:\\d+@alice,200,0,0,0," + teamA + ",false,10,10,800,600"));
			assertTrue(a.expect("PLR:").matches("PLR:\\d+@bob,0,0,200,0," + (1 - teamA) + ",false,10,10,800,600"));
		}
	}

	@Test
	void wrongSessionIdChangesNothing() throws Exception {
		try (Client a = client()) {
			String sessions = a.login("alice", 200, 0, 0);
			a.send("SES:99");
			// Session 99 does not exist: no TEA: comes, and a second login lists the same
			// sessions.
			a.expectNone("TEA:", 500);
			assertEquals(sessions, a.login("alice", 200, 0, 0));
		}
	}

	@Test
	void readyIsRelayedToTheOthers() throws Exception {
		try (Client a = client(); Client b = client()) {
			int[] ids = Client.playTogether(a, b);
			a.send("RDY:true");
			assertEquals("RDY:" + ids[1] + "@true", b.expect("RDY:"));
		}
	}

	@Test
	void settingChangeIsRelayedAndKept() throws Exception {
		try (Client a = client(); Client b = client(); Client c = client()) {
			int[] ids = Client.playTogether(a, b);
			a.send("SET:Score limit,3");
			assertEquals("SET:" + ids[1] + "@Score limit,3", b.expect("SET:"));
			// After an unknown setting name, carl, who joins later, still sees Score limit 3.
			a.send("SET:Colour,red");
			c.login("carl", 0, 200, 0);
			c.send("SES:" + ids[0]);
			assertTrue(c.expect("STL:").contains("Score limit,3"));
		}
	}

	@Test
	void playerThatStopsAnsweringIsDropped() throws Exception {
		try (Client a = client(); Client b = client()) {
			int[] ids = Client.playTogether(a, b);
			b.answerAlive = false;
			// Once ARQ: is no longer answered, the server asks within 3 s. Within 30 s it then
			// sends bob DIS: with no id and alice DIS: with bob's id.
			b.expect("ARQ:\\d+$", 3000);
			b.expect("DIS:$", 30000);
			assertEquals("DIS:" + ids[2] + "@", a.expect("DIS:"));
		}
	}

	@Test
	void disconnectIsRelayedAndTheLastOneOutClosesTheSession() throws Exception {
		int[] ids;
		long before = communicatorThreads();
		try (Client a = client(); Client b = client()) {
			ids = Client.playTogether(a, b);
			a.send("DIS:");
			assertEquals("DIS:" + ids[1] + "@", b.expect("DIS:"));
		}
		// Both clients have left, so the count must fall back to what it was before they came.
		assertTrue(Client.await(() -> communicatorThreads() <= before, 2000), "the players' reader and sender threads end");
		try (Client c = client()) {
			// The wait's result is not checked; the login after it must not list the closed
			// session.
			Client.await(() -> panels().isEmpty(), 2000);
			assertFalse(c.login("carl", 0, 200, 0).contains(ids[0] + ",Session #"));
		}
	}

	@Test
	void windowShowsAPanelPerSessionWithItsPlayers() throws Exception {
		List<SessionPanel<?>> before = panels();
		try (Client a = client()) {
			a.login("alice", 12, 34, 56);
			a.send("SES:-1");
			a.expect("STL:");
			List<SessionPanel<?>> now = panels();
			// Only the panel made for alice's new session is left.
			now.removeAll(before);
			assertEquals(1, now.size());
			SessionPanel<?> panel = now.get(0);
			assertTrue(shows(panel, 12, 34, 56));
			assertFalse(shows(panel, 255, 0, 0));
			a.send("SET:Teams enabled,true");
			// Enabling teams makes red and blue show in the panel.
			assertTrue(Client.await(() -> shows(panel, 255, 0, 0) && shows(panel, 0, 0, 255), 2000));
		}
		assertTrue(Client.await(() -> panels().equals(before), 2000));
	}

	/** Live reader and sender threads of the players. */
	private static long communicatorThreads() {
		// Matches frames whose class name has ServerSocketCommunicator followed by '$', as nested
		// and anonymous classes do.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith("server.framework.network.ServerSocketCommunicator$"))).count();
	}

	/** The session panels in the server window. */
	private static List<SessionPanel<?>> panels() {
		List<SessionPanel<?>> panels = new ArrayList<>();
		collect(server.getGUI().getContentPane(), panels);
		return panels;
	}

	private static void collect(Container container, List<SessionPanel<?>> panels) {
		for (Component component : container.getComponents()) {
			// The search does not go inside a SessionPanel.
			if (component instanceof SessionPanel)
				panels.add((SessionPanel<?>) component);
			else if (component instanceof Container)
				collect((Container) component, panels);
		}
	}

	/** Whether the panel, painted, has a pixel of this colour. */
	private static boolean shows(SessionPanel<?> panel, int r, int g, int b) {
		// The image has the panel's current size; BufferedImage rejects a width or height of 0.
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		try {
			// Painting runs on the event thread, and the call waits for it to finish.
			SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Packs the colour as 0xRRGGBB: 12,34,56 gives 0x0C2238. The mask drops the alpha byte of
		// each pixel.
		int rgb = (r << 16) | (g << 8) | b;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
					return true;
		return false;
	}
}
