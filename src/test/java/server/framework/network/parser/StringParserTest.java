/*
 * Checks that StringParser builds messages from rows of values and parses them back.
 */
package server.framework.network.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

import server.brickblock.fwimpl.BBPlayer;
import server.framework.network.SocketWrapper;

class StringParserTest {
	private final StringParser parser = new StringParser();

	@Test
	void messageIsBuiltAndReadBack() {
		// Values in a row are joined with ',' and rows with ';', and '|' ends the message.
		String message = parser.createMessage(Action.position, new Object[][] {{1, 2, 3}, {4, 5, 6}}, null);
		assertEquals("POS:1,2,3;4,5,6|", message);
		// parseMessage takes the message without its '|', and the values come back as strings.
		ActionPair pair = parser.parseMessage(message.substring(0, message.length() - 1));
		assertEquals(Action.position, pair.getAction());
		assertArrayEquals(new String[][] {{"1", "2", "3"}, {"4", "5", "6"}}, pair.getValues());
	}

	@Test
	void senderIdStandsBeforeTheValues() throws Exception {
		BBPlayer sender = new BBPlayer(new SocketWrapper(new DatagramSocket()), null, null);
		// A sender puts its id and '@' between the colon and the values.
		assertEquals("RDY:" + sender.getId() + "@true|", parser.createMessage(Action.ready, new Object[][] {{true}}, sender));
		assertEquals("DIS:" + sender.getId() + "@|", parser.createMessage(Action.disconnect, null, sender));
	}

	@Test
	void emptyValueListGivesTheActionAlone() {
		assertEquals("STA:|", parser.createMessage(Action.start, null, null));
		// Null and zero rows both give the action alone.
		assertEquals("SSL:|", parser.createMessage(Action.session_list, new Object[0][], null));
		ActionPair pair = parser.parseMessage("STA:");
		assertEquals(Action.start, pair.getAction());
		// An action with nothing after the colon parses to one row holding one empty string.
		assertArrayEquals(new String[][] {{""}}, pair.getValues());
	}

	@Test
	void messageWithoutColonIsEmpty() {
		for (String message : new String[] {"hello", ""}) {
			// Without a colon, even the empty string gives empty_message and null values.
			ActionPair pair = parser.parseMessage(message);
			assertEquals(Action.empty_message, pair.getAction());
			assertNull(pair.getValues());
		}
	}
}
