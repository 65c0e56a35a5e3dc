/*
 * Tests the Stratum client against a local pool that serves one fixed job. Each test gets a fresh
 * pool on a free port and a client whose work handler turns every callback into an entry in one
 * shared queue, so a test can assert the order in which events arrive. One test runs a whole miner
 * until the pool accepts a share. The others drive the client directly to check a rejected share
 * and a reconnect.
 */
package live.thought.jtminer.stratum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import live.thought.jtminer.StratumMiner;
import live.thought.jtminer.TestJob;
import live.thought.jtminer.pool.PoolStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StratumClientTest {

    private PoolStandIn pool;
    private StratumClient client;
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void startPool() throws IOException {
        // Port 0 lets the system pick a free port; the client and the miner read it back through
        // getPort.
        pool = new PoolStandIn(0, TestJob.FIELDS);
        client = new StratumClient("localhost", pool.getPort(), "worker1", "x");
        client.setWorkHandler(new StratumMiner.WorkHandler() {
            public void handleNewWork(StratumWork work) {
                events.add(work);
            }

            public void stop() {
                events.add("stop");
            }

            public void handleSubmitSuccess() {
                events.add("accepted");
            }

            public void handleSubmitFailure(String error) {
                events.add("rejected: " + error);
            }
        });
    }

    @AfterEach
    void stopPool() throws IOException {
        client.cleanup();
        pool.close();
    }

    /**
     * Gives null if nothing arrives within 10 seconds, so a missing event fails the following
     * assertion instead of hanging the test.
     */
    private Object nextEvent() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void minerFindsTheProofAndThePoolAcceptsIt() throws InterruptedException {
        StratumMiner miner = new StratumMiner(new String[] { "-h", "stratum+tcp://localhost", "-P",
                String.valueOf(pool.getPort()), "-u", "worker1", "-t", "1" });
        new Thread(miner::start).start();
        try {
            // Waits up to 120 seconds, checking once a second, and stops early as soon as the pool
            // has accepted a share.
            for (int i = 0; i < 120 && pool.acceptedShares.get() == 0; i++) {
                Thread.sleep(1000);
            }
            assertEquals(1, pool.acceptedShares.get());
        } finally {
            // Runs even when the assertion fails, so the miner's threads do not outlive the test.
            miner.cleanup();
        }
    }

    @Test
    void shareOfStaleJobReachesHandleSubmitFailure() throws Exception {
        client.connect();
        assertInstanceOf(StratumWork.class, nextEvent());
        // The test expects the pool to answer "Job not found" for this work, so the share is
        // refused at the job check before any proof is verified.
        client.submit(TestJob.work("0"), TestJob.NONCES);
        assertEquals("rejected: Job not found", nextEvent());
    }

    @Test
    void reconnectsAfterThePoolDropsTheConnection() throws Exception {
        client.connect();
        assertInstanceOf(StratumWork.class, nextEvent());
        // The pool keeps listening after dropping its sockets, so the client is expected to call
        // stop, reconnect on its own and receive the job again.
        pool.dropConnections();
        assertEquals("stop", nextEvent());
        assertInstanceOf(StratumWork.class, nextEvent());
        assertTrue(client.isConnected());
    }
}
