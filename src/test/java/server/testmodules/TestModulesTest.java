/*
 * Runs the ping and speed tests end to end and checks their value calculations. runTest starts a
 * server with the test module, connects an echoing client and clicks the test's start button in
 * the server window. It then waits for the HTML report in the working directory and counts its
 * tables and rows. The timers helper feeds calculateValues fixed round-trip times of 1 ms, 2 ms
 * and so on.
 */
package server.testmodules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import server.Client;
import server.brickblock.fwimpl.BBServer;
import server.framework.models.AbstractServer.CommType;
import server.framework.network.SocketWrapper;
import server.testmodules.TestModule.TestType;

/** Jobs 16 and 17, the ping and speed tests, and the figures of their reports. */
class TestModulesTest {

	@Test
	void pingTestOverTcpWritesItsReport() throws Exception {
		runTest(CommType.tcp, TestType.ping, "Start PingTest");
	}

	@Test
	void speedTestOverUdpWritesItsReport() throws Exception {
		runTest(CommType.udp, TestType.speed, "Start SpeedTest");
	}

	private static void runTest(CommType commType, TestType testType, String buttonText) throws Exception {
		int port = Client.freePort();
		// A TCP server is started before the client connects; a UDP one is started after, through
		// udpServer.
		BBServer tcp = commType == CommType.tcp ? Client.tcpServer(port, testType) : null;
		try (Client client = new Client(port, commType)) {
			// Echo makes the client send each message straight back instead of queuing it.
			client.echo = true;
			BBServer server = tcp != null ? tcp : Client.udpServer(port, testType, client, "hello");
			if (tcp != null)
				client.send("hello");
			JButton[] button = new JButton[1];
			// Looks for the button for up to 3 s, keeping it in an array so the lambda can set it.
			assertTrue(Client.await(() -> (button[0] = findButton(server.getGUI().getContentPane(), buttonText)) != null, 3000));
			long start = System.currentTimeMillis();
			SwingUtilities.invokeAndWait(button[0]::doClick);

			String prefix = testType + "_telenor_edge_" + commType + "_";
			File[] report = new File[1];
			// A report may take up to 200 s.
			assertTrue(Client.await(() -> (report[0] = findReport(prefix, start)) != null, 200000));
			String html = Files.readString(report[0].toPath());
			report[0].delete();
			// Splitting on a tag gives one more piece than its count. This checks one table per
			// run and one id cell per interval of each run.
			assertEquals(TestModule.NOF_RUNS, html.split("<table>").length - 1);
			assertEquals(TestModule.NOF_RUNS * TestModule.NOF_INTERVALS, html.split("class='id'").length - 1);
			assertFalse(html.contains("N/A"));
		}
	}

	private static JButton findButton(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton && text.equals(((JButton) component).getText()))
				return (JButton) component;
			if (component instanceof Container) {
				JButton button = findButton((Container) component, text);
				if (button != null)
					return button;
			}
		}
		return null;
	}

	/** A report written in full since the start. */
	private static File findReport(String prefix, long start) {
		File[] files = new File(".").listFiles((dir, name) -> name.matches(prefix + "\\d+\\.html"));
		for (File file : files) {
			try {
				// Only files changed since 1 s before the click and ending in </html> count. A
				// read that fails is tried again on the next poll.
				if (file.lastModified() >= start - 1000 && Files.readString(file.toPath()).endsWith("</html>"))
					return file;
			} catch (Exception e) {
				// still being written
			}
		}
		return null;
	}

	private static TestModule.Timer[] timers(TestModule test, int replies) {
		TestModule.Timer[] timers = new TestModule.Timer[TestModule.NOF_PACKETS];
		for (int i = 0; i < timers.length; i++) {
			timers[i] = test.new Timer(1000);
			// The first replies timers get a receive time (i+1) million above their 1000, so 1 ms,
			// 2 ms and so on in nanoseconds; the rest get none.
			if (i < replies)
				timers[i].setReceive(1000 + (i + 1) * 1000000L);
		}
		return timers;
	}

	@Test
	void pingValuesLeaveOutTheExtremesAndMarkLostPackets() throws Exception {
		PingTest ping = new PingTest(new SocketWrapper(new DatagramSocket()), null);
		// The average of 5,500,000 is the mean of 1 to 10 ms, and also of 2 to 9 ms with the
		// extremes left out.
		assertArrayEquals(new Number[] {150L, 5500000L, 10000000L, 1000000L, 155500000L}, ping.calculateValues(timers(ping, 10), 30));

		Number[] lost = ping.calculateValues(timers(ping, 8), 30);
		assertTrue((Long) lost[3] < 0, "a lost packet is reported as N/A");
		// With eight replies, the mean of 1 to 8 ms is 4.5 ms.
		assertEquals(4500000L, lost[1], "the two lost packets stay out of the average");

		Number[] tooFew = ping.calculateValues(timers(ping, 2), 0);
		// Two replies are too few, and -1 marks the values.
		assertEquals(-1L, tooFew[1]);
		assertEquals(-1L, tooFew[4]);
	}

	@Test
	void speedValuesGiveBitsPerSecond() throws Exception {
		TransferSpeedTest speed = new TransferSpeedTest(new SocketWrapper(new DatagramSocket()), null);
		Number[] values = speed.calculateValues(timers(speed, 10), 20);
		assertEquals(200L, values[0]);
		assertEquals(5500000L, values[1]);
		// 200 over 5.5 ms is about 36,364 per second.
		assertEquals(200 / 0.0055f, (Float) values[4], 0.01f);
		assertEquals(4500000L, speed.calculateValues(timers(speed, 8), 20)[1]);

		Number[] tooFew = speed.calculateValues(timers(speed, 2), 20);
		assertEquals(-1L, tooFew[1]);
		assertTrue((Float) tooFew[4] < 0);
	}

	@Test
	void timesAreWrittenInSecondsWithMilliseconds() {
		// Nanoseconds are cut to three decimals, not rounded: 1234567890 gives 1.234.
		assertEquals("1.234", TestModule.getTimeInSeconds(1234567890L));
		assertEquals("0.005", TestModule.getTimeInSeconds(5000000L));
		assertEquals("12.000", TestModule.getTimeInSeconds(12000000000L));
	}
}
