/*
 * Runs a network measurement over one socket. A Sender thread sends NOF_INTERVALS groups of
 * NOF_PACKETS numbered packets per run and stores a send time for each id;
 * notifyAboutMessageReceived stores the receive time when a reply echoing that id arrives. After
 * each run, notifyAboutRunComplete starts the next one until NOF_RUNS runs are done, then waits
 * and writes an HTML report file. Subclasses define the packet text, how the id is read back, what
 * changes after each group, and how a group's timers become a table row. runTest starts
 * everything, and the id counter and currentRun are shared between the Sender thread and the
 * receiving side.
 */
package server.testmodules;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import server.framework.models.AbstractPlayer;
import server.framework.models.AbstractServer;
import server.framework.models.AbstractSession;
import server.framework.network.Communicator;
import server.framework.network.ServerSocketCommunicator;
import server.framework.network.SocketWrapper;

/**
 * Superclass for Modules that test certain specifications like latency and throughput of the network
 */
public abstract class TestModule extends ServerSocketCommunicator {

    public enum TestType {
        ping,
        speed;

        /**
         * Matches by enum constant name, e.g. "ping"; any other name gives null.
         */
        public static TestType getTestType(String name) {
            for (TestType type : TestType.values()) {
                if (type.name().equals(name)) return type;
            }
            return null;
        }

        /**
         * Only the argument decides the subclass built; the constant it is called on is not used.
         */
        public Communicator createTestModule(TestType type, SocketWrapper socket, AbstractServer server) {
            switch (type) {
                case ping: return new PingTest(socket, server);
                case speed: return new TransferSpeedTest(socket, server);
                default:
                    System.err.println("Illegal testtype: " + type);
                    System.exit(0);
                    return null;
            }
        }


    }
    /**
     * Each run sends NOF_INTERVALS groups of NOF_PACKETS packets, ids 0 to 99, and NOF_RUNS runs
     * are made before the report is written.
     */
    public static final int NOF_PACKETS = 10;
    public static final int NOF_INTERVALS = 10;
    public static final int NOF_RUNS = 5;

    public static final String PROVIDER = "telenor";
    public static final String NETWORK = "edge";


    protected int currentRun;


    //This field serves as a random number for the report generator
    //To make reports generated during one 'round' unique
    public int random = ((int) (Math.random()*100));

    /**
     * Payload text, reset by runTest and read by subclasses when they build packets.
     */
    protected String message;
    /**
     * Next packet id handed out by getId; runTest resets it to 0 at the start of each run.
     */
    private int counter = 0;
    /**
     * One map per run from packet id to its Timer; currentRun chooses which one is filled.
     */
    protected ArrayList <HashMap <Integer, Timer>> allTests;
    /**
     * Pause in milliseconds the Sender sleeps between sends; a subclass may change it when a group
     * completes.
     */
    protected long interval;

    public TestModule(SocketWrapper socket, AbstractServer server) {
        super(socket, server);
        allTests = new ArrayList<>(NOF_RUNS);
        for (int i = 0; i < NOF_RUNS; i++) {
            allTests.add(new HashMap<>());
        }
        currentRun = 0;
    }

    @Override
    public boolean connect(String[] addresses) {
        return super.connect(addresses);
    }

    @Override
    public void disconnect(String[] addresses) {
        super.disconnect(addresses);
    }

    @Override
    public void sendMessage(Object message, boolean confirm) {
        super.sendMessage(message, confirm);
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Node discovery is a no-op for test modules.
     */
    @Override
    public void searchForNodes() {}


    protected abstract void notifyAboutIntervalComplete();

    protected abstract long getInitialInterval();

    protected abstract String getInitialMessage();


    /**
     * Builds one HTML table per run, with a row per group of NOF_PACKETS ids taken from
     * calculateValues. The first value is printed as is; other Long values appear as seconds, or
     * N/A when negative; other number types are printed as is.
     */
    public String getReport(boolean printAllTimers) {
        String report = "<html>\n   <head>\n      <link rel='stylesheet' type='text/css' href='style.css' />\n   </head>\n   " +
                "<body>\n   <h2>" + getTitle() + "</h2>\n";
        for (HashMap<Integer, Timer> runInfo : allTests) {
            report += "       <table>\n           <tr>\n";
            for (String header : getHeaders()) {
                report += "               <th>" + header + "</th>\n";
            }
            if (printAllTimers) {
                report += "               <th colspan='" + NOF_PACKETS + "'>All timers</th>\n";
            }
            report += "           </tr>\n";
            // Steps through the run's ids by NOF_PACKETS; key is the group's first id and is
            // passed to calculateValues as intervalNo.
            for (int key = 0; key < runInfo.size(); key += NOF_PACKETS) {

                Timer[] timers = new Timer[NOF_PACKETS];
                for (int i = 0; i < NOF_PACKETS; i++) {
                    timers[i] = runInfo.get(key+i);
                }
                Number[] values = calculateValues(timers, key);

                report += "           <tr>\n" +
                        "               <td class='id'>" + values[0] + "</td>\n";
                for (int i = 1; i < values.length; i++) {
                    if (values[i] instanceof Long) {
                        long value = (Long) values[i];
                        if (value >= 0) {
                            report += "                <td class='number'>" + getTimeInSeconds(value) + "</td>\n";
                        } else {
                            report += "                <td class='lost'>N/A</td>\n";
                        }
                    } else {
                        report += "                <td class='number'>" + values[i] + "</td>\n";
                    }

                }

                if (printAllTimers) {
                    // With printAllTimers, each packet's own time follows, again shown as N/A when
                    // negative.
                    long[] allTimers = getAllValues(timers);
                    for (long l : allTimers) {
                        report += l >= 0 ? "                <td class='number'>" + getTimeInSeconds(l) + "</td>\n" : "                <td class='lost'>N/A</td>\n";
                    }
                }

            }
            report += "           </tr>\n" +
                    "       </table>\n";



        }
        return report + "   </body>\n</html>";


    }

    /**
     * Gives receive minus send for each timer, in array order.
     */
    protected long[] getAllValues(Timer[] timers) {
        long[] values = new long[timers.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = timers[i].calculateTime();
        }
        return values;
    }



    /**
     * Resets the ids, payload and pause, then sends on a new thread so the caller does not block.
     */
    public void runTest() {
        counter = 0;
        message = getInitialMessage();
        interval = getInitialInterval();
        new Thread(new Sender()).start();
    }

    @Override
    public void notifyAboutMessageReceived(Object message) {
        try {
            // A reply from an unknown socket creates its player, and a player without a session
            // (id below 0) gets a new session of the server's test type.
            AbstractPlayer sender = server.findPlayer(socket);
            if (sender == null) {
                sender = server.createPlayer(socket);
            }
            int sessionId = sender.getSessionId();
            if (sessionId < 0) {
                AbstractSession session = server.createSession(server.getTestType());
                session.addPlayer(sender);
            }
            String m = message.toString();
            // Only replies that start with a digit are treated as echoed packets.
            if (Character.isDigit(m.charAt(0))) {
                m = findIdString(m);
                // Timing is recorded only when the reply came in on this module's socket.
                if (socket.equals(sender.getSocket())) {
                    int id = Integer.parseInt(m);
                    // Ids above the last one issued belong to the previous run. Example: after
                    // runTest resets the counter, a late reply with id 97 that arrives once run 1
                    // has issued ids 0 to 5 (last id 5) is stored in run 0.
                    HashMap<Integer, Timer> currentRunInfo = allTests.get(id <= getLastId() ? currentRun : currentRun-1);
                    Timer timer = currentRunInfo.get(id);
                    // Uses the same nanoTime clock as the send time, so the difference is the
                    // round trip in nanoseconds.
                    timer.setReceive(System.nanoTime());
                    currentRunInfo.put(id, timer);
                }
            }
        } catch (NumberFormatException e) {
            // An id that is not a number is logged and ignored.
            System.err.println("Received: " + message);
        }
    }

    protected abstract String findIdString(String message);

    protected void notifyAboutRunComplete() {
        // Runs 0 to NOF_RUNS - 1 are made; each restart resets the id counter and starts a new
        // Sender thread.
        if (currentRun+1 != NOF_RUNS) {
            currentRun++;
            System.out.println("RERUNNING: " +  currentRun);
            runTest();

        } else {
            //Wait for other messages to be sent
            try {
                // Waits ten seconds for late replies before the timers are read.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String report = getReport(true);

            try {
                System.out.println("Printing report");
                // The file name joins the test type, PROVIDER, NETWORK, the communication type and
                // random; false opens the file for overwriting.
                PrintWriter out
                        = new PrintWriter(new BufferedWriter(new FileWriter(server.getTestType() + "_" + PROVIDER + "_" + NETWORK +"_" +
                        server.getCommType() + "_" + random + ".html", false)));
                out.write(report);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    protected abstract Number[] calculateValues(Timer[] timers, int intervalNo);

    public int getId() {
        // Post-increment: returns the current id, then advances the counter.
        return counter++;
    }

    protected abstract String[] getHeaders();

    protected abstract String getTitle();

    public int getLastId() {
        // The most recently issued id, or -1 before the first getId of a run.
        return counter-1;
    }

    protected static String getTimeInSeconds(long nanos) {
        // Example: 1,234,567,890 ns gives 1 s and 234 ms, printed as "1.234"; anything below a
        // millisecond is dropped.
        long seconds = nanos/1000000000;
        long millis = (nanos - seconds * 1000000000) / 1000000;
        return seconds + "." + getThreeDigitString(millis);
    }

    protected static String getThreeDigitString(long number) {
        // Pads with zeros on the left: 7 gives "007" and 42 gives "042"; 100 and above come back
        // unchanged.
        return number < 10 ? "00"+number : number < 100 ? "0"+number : number+"";
    }

    protected abstract String getStringToSend(int id);



    /**
     * Send and receive instants, in nanoseconds, for one packet.
     */
    protected class Timer {
        private long send;
        private long receive;

        public Timer(long send) {
            this.send = send;
        }

        public void setReceive(long receive) {
            this.receive = receive;
        }

        public long calculateTime() {
            // receive stays 0 until a reply is recorded, so an unanswered packet yields minus its
            // send instant.
            return receive - send;
        }

        @Override
        public String toString() {
            return "[" + send + ", " + receive + "]";
        }
    }


    protected class Sender implements Runnable {
        @Override
        public void run() {

            int id = 0;
            // Takes the current run's map once, so the whole loop fills that run even if
            // currentRun changes meanwhile.
            HashMap<Integer, Timer> currentRunInfo = allTests.get(currentRun);
            // The condition tests the previous id, so every id from 0 to NOF_INTERVALS *
            // NOF_PACKETS - 1 is sent.
            while (id < NOF_INTERVALS*NOF_PACKETS-1) {
                id = getId();
                String toSend = getStringToSend(id);
                receiverThread.setMessageSize(toSend.length());
                // The send time is stored before the message goes out, so a fast reply finds its
                // Timer.
                currentRunInfo.put(id, new Timer(System.nanoTime()));

                senderThread.sendMessage(toSend);

                // The last id of each group, such as 9 or 19, lets the subclass change the pause
                // or payload for the next group.
                if (id%NOF_PACKETS == NOF_PACKETS-1) {
                    synchronized (this) {
                        notifyAboutIntervalComplete();
                    }
                }
                if (id != NOF_INTERVALS*NOF_PACKETS-2) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            try {
                // Half a second for the final replies before the run is closed.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Runs on this Sender's thread, and for further runs starts the next Sender from here.
            notifyAboutRunComplete();

        }
    }
}
