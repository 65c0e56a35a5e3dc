/*
 * All methods lock the monitor, so the counter and the executor change together. A non-null
 * executor is what makes it running, and rejections are only counted while it runs. The restart
 * callback is handed to a single daemon thread, so the caller of recordRejection returns at once.
 * After cleanup, start creates a new executor.
 */
package live.thought.jtminer.stratum;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import live.thought.jtminer.util.Logger;

/**
 * Counts consecutive share rejections while it runs; when they reach the threshold it calls the
 * restart callback once, on its own thread, and counts again from zero.
 */
public class RejectionMonitor {

    /**
     * The fifth rejection in a row fires the callback.
     */
    public static final int MAX_CONSECUTIVE_REJECTIONS = 5;

    private final Consumer<String> restartCallback;
    private ExecutorService executor;
    private int consecutiveRejections;

    public RejectionMonitor(Consumer<String> restartCallback) {
        this.restartCallback = restartCallback;
    }

    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        // A single thread runs the callbacks one at a time, in the order the thresholds were
        // reached.
        executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Rejection-Monitor");
            thread.setDaemon(true);
            return thread;
        });
    }

    public synchronized boolean isRunning() {
        return executor != null;
    }

    public synchronized void recordRejection() {
        // Short-circuit: while not running, the counter is not incremented, so no count builds up
        // before start.
        if (isRunning() && ++consecutiveRejections >= MAX_CONSECUTIVE_REJECTIONS) {
            String reason = consecutiveRejections + " consecutive share rejections";
            // Reset before the callback is queued, so the next rejections count from zero while
            // the restart runs.
            consecutiveRejections = 0;
            Logger.log("Rejection threshold reached: " + reason);
            executor.execute(() -> restartCallback.accept(reason));
        }
    }

    public synchronized void recordSuccessfulShare() {
        consecutiveRejections = 0;
    }

    public synchronized void resetAfterReconnection() {
        consecutiveRejections = 0;
    }

    public synchronized void cleanup() {
        if (executor != null) {
            // Stops a running callback by interrupt and drops queued ones; nulling the executor
            // makes isRunning false, so later rejections are ignored.
            executor.shutdownNow();
            executor = null;
        }
    }
}
