/*
 * Measures round-trip latency. Each packet is just its three-digit id and '|', and the reply must
 * be the bare id. The pause between sends grows by INTERVAL_INC milliseconds after every group of
 * NOF_PACKETS packets. Each report row shows the group's pause, its trimmed mean latency, its
 * extremes, and the pause plus latency.
 */
package server.testmodules;

import server.framework.models.AbstractServer;
import server.framework.network.SocketWrapper;

/**
 * Little module to test the ping from the client to the server and back
 */

public class PingTest extends TestModule {

    public static final int INTERVAL_INC = 50;
    public static final int LATENCY_START = 0;

    public PingTest(SocketWrapper socket, AbstractServer server) {
        super(socket, server);
    }

    @Override
    protected String[] getHeaders() {
        return new String[] {"Interval", "Latency (s)", "Max", "Min", "Sum"};
    }

    @Override
    protected Number[] calculateValues(Timer[] timers, int intervalNo) {
        // intervalNo is the group's first id, so id 30 gives 30 / 10 = 3 and an interval of 150
        // ms.
        long interval = LATENCY_START + (intervalNo/NOF_PACKETS) * INTERVAL_INC;
        long min = Long.MAX_VALUE;
        long max = 0;
        long avg = 0;
        long nofValid = 0;
        long validMin = Long.MAX_VALUE;

        for (Timer timer : timers) {
            long time = timer.calculateTime();
            if (time == 0) System.err.println("Empty time");
            if (time < min) {
                min = time;
            }
            if (time > max) {
                max = time;
            }
            if (time > 0) {
                avg += time;
                nofValid++;
                validMin = Math.min(validMin, time);
            }
        }
        // Drops the extreme values of the summed times; a missing reply's negative min stays out.
        avg -= (max+validMin);
        // Example: valid times 10, 20, 30 and 40 give (100 - 40 - 10) / 2 = 25. With two or fewer
        // valid times the result is -1, which is shown as N/A.
        avg = nofValid > 2 ? avg/(nofValid-2): -1;
        // interval is in milliseconds, avg in nanoseconds
        long sum = interval*1000000L + avg;

        return new Number[] {interval, avg, max, min, sum};
    }

    @Override
    protected String getTitle() {
        return "Ping tests";
    }

    @Override
    protected String getStringToSend(int id) {
        // Id 7 gives "007|".
        return getThreeDigitString(id) + '|';
    }

    @Override
    protected void notifyAboutIntervalComplete() {
        // Raises the Sender's pause for the following sends: 0, then 50, then 100 ms, and so on.
        interval += INTERVAL_INC;
    }

    @Override
    protected long getInitialInterval() {
        return LATENCY_START;
    }

    @Override
    protected String getInitialMessage() {
        return "";
    }

    @Override
    protected String findIdString(String message) {
        // The whole reply is the id, so it reaches Integer.parseInt unchanged.
        return message;
    }
}
