/*
 * Uses the TestJob header and its known 42 nonces to check both the verifier and a single-threaded
 * solve over all 2^24 nonces.
 */
package live.thought.jtminer.algo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import live.thought.jtminer.TestJob;

import org.junit.jupiter.api.Test;

class CuckooTest {

    private static final int EASINESS = 1 << 24;
    private final byte[] header = TestJob.work(TestJob.JOB_ID).getHeader();

    @Test
    void verifierAcceptsTheProofOnlyAsFound() {
        assertTrue(Cuckoo.verify(header, TestJob.NONCES, EASINESS));
        int[] changed = TestJob.NONCES.clone();
        // Nonce 20 becomes 8404139, still below nonce 21, so the order check passes and the cycle
        // check must reject it.
        changed[20]++;
        assertFalse(Cuckoo.verify(header, changed, EASINESS));
        int[] swapped = TestJob.NONCES.clone();
        swapped[0] = TestJob.NONCES[1];
        swapped[1] = TestJob.NONCES[0];
        // The first two nonces out of ascending order fail the order check.
        assertFalse(Cuckoo.verify(header, swapped, EASINESS));
    }

    @Test
    void oneThreadFindsExactlyTheProof() {
        // With one thread, no path is ever broken by another thread, so the result is
        // deterministic.
        CuckooSolve solve = new CuckooSolve(header, EASINESS, 1);
        int[] us = new int[CuckooSolve.MAXPATHLEN];
        int[] vs = new int[CuckooSolve.MAXPATHLEN];
        List<int[]> found = new ArrayList<>();
        for (int nonce = 0; nonce < EASINESS; nonce++) {
            int[] cycle = solve.addEdge(nonce, us, vs);
            if (cycle != null) {
                found.add(cycle);
            }
        }
        // Exactly one 42-cycle in the whole graph, and its nonces come back ascending, equal to
        // the proof.
        assertEquals(1, found.size());
        assertArrayEquals(TestJob.NONCES, found.get(0));
    }
}
