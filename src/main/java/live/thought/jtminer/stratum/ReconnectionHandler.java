/*
 * StratumClient builds one handler for itself, calls startReconnection when its reader loses the
 * connection, and calls stop from cleanup. The retry loop runs on a daemon thread, so it never
 * keeps the JVM alive. The thread reference is only touched under the handler's lock, and the
 * volatile stopped flag lets stop() reach the running loop.
 */
package live.thought.jtminer.stratum;

import live.thought.jtminer.util.Console;
import live.thought.jtminer.util.Logger;

/**
 * Retries connect() on a thread of its own after a delay that doubles up to a cap, until it
 * connects or stop() is called.
 */
public class ReconnectionHandler {

    /**
     * The delay runs 1, 2, 4, 8 and 16 s, then 32 s is capped to 30 s for every later attempt.
     */
    private static final long INITIAL_DELAY = 1000;
    private static final long MAX_DELAY = 30000;

    private final StratumClient client;
    private Thread thread;
    private volatile boolean stopped;

    public ReconnectionHandler(StratumClient client) {
        this.client = client;
    }

    /** Does nothing while a reconnection is running. */
    public synchronized void startReconnection() {
        // A thread that has finished lets a new one start, so each lost connection can begin a
        // fresh series of attempts.
        if (thread != null && thread.isAlive()) {
            return;
        }
        // Cleared here so that a handler stopped earlier can be started again.
        stopped = false;
        thread = new Thread(this::reconnect, "Stratum-Reconnect");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        stopped = true;
        if (thread != null) {
            // Interrupting wakes the sleep, which ends the loop through InterruptedException;
            // after a failed connect the loop ends on the stopped flag instead.
            thread.interrupt();
        }
    }

    private void reconnect() {
        long delay = INITIAL_DELAY;
        while (!stopped) {
            // Integer division shows whole seconds, so 1000 ms prints as 1 s.
            Console.output("@|yellow Reconnecting in " + delay / 1000 + " s...|@");
            try {
                Thread.sleep(delay);
                // Success starts a new reader thread for the client, and the loop returns with the
                // delay dropped, so the next series starts at 1 s.
                client.connect();
                Logger.log("Reconnected");
                return;
            } catch (InterruptedException e) {
                return;
            } catch (StratumException e) {
                Logger.log("Reconnection failed: " + e.getMessage());
                Console.output("@|red Reconnection failed: " + e.getMessage() + "|@");
                delay = Math.min(delay * 2, MAX_DELAY);
            }
        }
    }
}
