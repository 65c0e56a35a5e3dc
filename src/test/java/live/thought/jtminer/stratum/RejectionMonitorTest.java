/*
 * The callback puts "thread name: reason" on a queue, and nextRestart waits up to 300 ms for it. A
 * null from nextRestart means no callback came in that time. Each test starts the monitor and then
 * checks the threshold, the resets, or the silence after cleanup.
 */
package live.thought.jtminer.stratum;

import static live.thought.jtminer.stratum.RejectionMonitor.MAX_CONSECUTIVE_REJECTIONS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RejectionMonitorTest {

    private final BlockingQueue<String> restarts = new LinkedBlockingQueue<>();
    /**
     * The thread name is recorded to prove that the callback runs on the monitor's thread and not
     * on the caller's.
     */
    private final RejectionMonitor monitor = new RejectionMonitor(
            reason -> restarts.add(Thread.currentThread().getName() + ": " + reason));

    private void reject(int times) {
        for (int i = 0; i < times; i++) {
            monitor.recordRejection();
        }
    }

    private String nextRestart() throws InterruptedException {
        return restarts.poll(300, TimeUnit.MILLISECONDS);
    }

    @AfterEach
    void cleanup() {
        // Shuts the executor after each test, so monitor threads do not outlive it.
        monitor.cleanup();
    }

    @Test
    void thresholdCallsTheCallbackOnceOnItsOwnThread() throws InterruptedException {
        monitor.start();
        reject(MAX_CONSECUTIVE_REJECTIONS - 1);
        // Four rejections stay below the threshold.
        assertNull(nextRestart());
        reject(1);
        // The fifth fires once, and the prefix shows the Rejection-Monitor thread ran it.
        assertEquals("Rejection-Monitor: " + MAX_CONSECUTIVE_REJECTIONS + " consecutive share rejections", nextRestart());
        assertNotEquals("Rejection-Monitor", Thread.currentThread().getName());
        // The counter restarted at zero, so four more rejections fire nothing.
        reject(MAX_CONSECUTIVE_REJECTIONS - 1);
        assertNull(nextRestart());
    }

    @Test
    void acceptedShareOrResetStartsTheCountAgain() throws InterruptedException {
        monitor.start();
        reject(MAX_CONSECUTIVE_REJECTIONS - 1);
        // Each reset comes before the count reaches five, so twelve rejections in all never fire.
        monitor.recordSuccessfulShare();
        reject(MAX_CONSECUTIVE_REJECTIONS - 1);
        monitor.resetAfterReconnection();
        reject(MAX_CONSECUTIVE_REJECTIONS - 1);
        assertNull(nextRestart());
    }

    @Test
    void noCallbackAfterCleanup() throws InterruptedException {
        monitor.start();
        reject(MAX_CONSECUTIVE_REJECTIONS - 1);
        // Cleanup while four rejections are counted; once stopped, even five more are ignored
        // because the monitor no longer runs.
        monitor.cleanup();
        assertFalse(monitor.isRunning());
        reject(MAX_CONSECUTIVE_REJECTIONS);
        assertNull(nextRestart());
    }
}
