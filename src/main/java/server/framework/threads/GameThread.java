/*
 * Runs a per-session broadcast loop. Every POSITION_INTERVAL milliseconds it first lifts expired
 * freezes, then sends the session one position action holding the latest reported position of each
 * player who is not frozen. Other threads report positions through addPosition and freeze players
 * through freezePlayer; both maps are shared with the loop through synchronized methods. Positions
 * are cleared after each tick, so a player appears in a broadcast only if it reported since the
 * previous one.
 */
package server.framework.threads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.framework.models.AbstractPlayer;
import server.framework.models.AbstractSession;
import server.framework.network.parser.Action;

public class GameThread implements Runnable {

    public static final int POSITION_INTERVAL = 100;
    private HashMap<Integer, Object[]> positions;
    /**
     * Maps each player id to the System.currentTimeMillis() value at which that player's freeze
     * ends.
     */
    private HashMap<Integer, Long> frozen;
    private AbstractSession session;
    private boolean running;

    public GameThread(AbstractSession session) {
        this.session = session;
        positions = new HashMap<>();
        frozen = new HashMap<>();
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            releaseFrozen();
            sendPositions();
            try {
                // An interrupt is only printed; the loop keeps running until stop is called.
                Thread.sleep(POSITION_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void sendPositions() {
        List<Object[]> toSend = getPositions(positions, frozen);
        if (toSend.size() > 0)
            session.sendAction(Action.position, toSend.toArray(new Object[toSend.size()][]), false);

        // Positions of frozen players are discarded here as well; they are not kept for after the
        // freeze.
        positions.clear();
    }

    private synchronized void releaseFrozen() {
        List<Integer> toRemove = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        for (int player : frozen.keySet()) {
            // The test is strictly later than the end time, and it runs only once per tick, so a
            // freeze can last up to about one interval longer than asked.
            if (currentTime > frozen.get(player)) {
                toRemove.add(player);
            }
        }
        // Removal is done in a second pass so the key set is not changed while it is being
        // iterated.
        for (int player : toRemove) {
            frozen.remove(player);
        }
    }


    /**
     * sendPositions and addPosition lock the instance, so no position arrives between the copy
     * and the clear; freezePlayer and releaseFrozen lock it too while they change frozen.
     */
    private static synchronized List<Object[]> getPositions(HashMap<Integer, Object[]> objects, HashMap<Integer, Long> frozen) {
        HashMap<Integer, Object[]> copy = new HashMap<>();
        copy.putAll(objects);

        List<Object[]> toSend = new ArrayList<>();
        for (int player : copy.keySet()) {
            if (!frozen.containsKey(player)) {
                Object[] position = copy.get(player);
                // Each row is {player id, position[0], position[1]}; only the first two entries of
                // a reported position are sent.
                toSend.add(new Object[] {player, position[0], position[1]});
            }
        }
        return toSend;
    }

    public void stop() {
        running = false;
    }


    public synchronized void addPosition(AbstractPlayer sender, Object[] position) {
        // A later report in the same tick overwrites the earlier one, so only the last position
        // per player is sent.
        positions.put(sender.getId(), position);
    }

    public synchronized void freezePlayer(AbstractPlayer player, int duration) {
        // Example: a duration of 2000 at time 10000 stores 12000, lifted on the first tick after
        // 12000. A repeated freeze replaces the end time rather than adding to it.
        frozen.put(player.getId(), System.currentTimeMillis() + duration);
    }

    /**
     * Standalone timing of getPositions: a million times it fills 50 players with random
     * coordinates from 0 to 999, with no frozen players, and prints the mean and maximum
     * nanoseconds per call.
     */
    public static void main(String[] args) {

        int nof_runs = 1000000;
        int nof_players = 50;

        long sum = 0;
        long max = 0;

        for (int i = 0; i < nof_runs; i++) {
            HashMap<Integer, Object[]> pmap = new HashMap<>();
            HashMap<Integer, Long> frozen = new HashMap<>(1);
            for (int p = 0; p < nof_players; p++) {
                int x = (int) (Math.random() * 1000);
                int y = (int) (Math.random() * 1000);
                pmap.put(p, new Object[]{x, y});
            }

            long t0 = System.nanoTime();
            getPositions(pmap, frozen);
            long diff = System.nanoTime() - t0;
            sum += diff;
            if (diff > max)
                max = diff;
        }

        System.out.println("avg = " + ((double) sum / nof_runs));
        System.out.println("max = " + max);
    }
}
