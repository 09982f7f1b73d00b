/*
 * Measures transfer time for growing payloads. Each packet is the three-digit id, '!', a run of
 * 'x' and '|'. The payload grows by NOF_PACKETS characters after each group, while the pause stays
 * at LATENCY_START milliseconds. Each report row turns the group's trimmed mean time into bits per
 * second.
 */
package server.testmodules;

import server.framework.models.AbstractServer;
import server.framework.network.SocketWrapper;

/**
 * Small module to test transfer speeds
 */

public class TransferSpeedTest extends TestModule {

    public static final char ID_CHAR = '!';
    public static final int INITIAL_SIZE = 0;
    public static final int SIZE_INC = 10;
    public static final int LATENCY_START = 200;


    public TransferSpeedTest(SocketWrapper socket, AbstractServer server) {
        super(socket, server);
    }

    @Override
    protected String[] getHeaders() {
        return new String[] {"Data sent (bits)", "Transfer time (s)", "Max Transfer time (s)", "Min Transfer time (s)", "Transfer speed (bits/s)"};
    }

    @Override
    protected Number[] calculateValues(Timer[] timers, int intervalNo) {
        // Grows by 80 bits per group: first id 20 gives 40 + 2 * 10 * 8 + 0 = 200.
        long datasize = 4*NOF_PACKETS + (intervalNo/NOF_PACKETS) * SIZE_INC * 8 + INITIAL_SIZE;
        long avg = 0;
        long min = Long.MAX_VALUE;
        long max = 0;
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
            // Unlike PingTest, a zero time also counts as valid here.
            if (time >= 0) {
                avg += time;
                nofValid++;
                validMin = Math.min(validMin, time);
            }
        }

        //Correct for valid values
        avg -= (max+validMin);
        avg = nofValid > 2 ? avg/(nofValid-2): -1;
        // Converts nanoseconds to seconds in float: 200 bits over 50,000,000 ns is 0.05 s, so 4000
        // bits/s.
        float speed = datasize/(avg/(float)1000000000);


        return new Number[] {datasize, avg, max, min, speed};
    }

    @Override
    protected String getTitle() {
        return "Transfer speed tests";
    }

    @Override
    protected void notifyAboutIntervalComplete() {
        // Called after every NOF_PACKETS (ten) sends, adding ten 'x' to each later packet.
        for (int i = 0; i < NOF_PACKETS; i++) message += 'x';
    }

    @Override
    protected long getInitialInterval() {
        return LATENCY_START;
    }

    @Override
    protected String getInitialMessage() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < INITIAL_SIZE; i++) builder.append('x');
        return builder.toString();
    }

    @Override
    protected String getStringToSend(int id) {
        StringBuilder builder = new StringBuilder(getThreeDigitString(id));
        // Id 27, sent after two groups, gives "027!", then twenty 'x', then '|'.
        builder.append(ID_CHAR).append(message).append('|');
        return builder.toString();
    }

    @Override
    protected String findIdString(String message) {
        // Reads the digits before '!', so a reply must keep the id prefix; a reply without '!'
        // makes indexOf return -1 and substring throw.
        return message.substring(0, message.indexOf(ID_CHAR));
    }


}
