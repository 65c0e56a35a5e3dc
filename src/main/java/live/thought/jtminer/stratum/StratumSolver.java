/*
 * A solver is given one stripe of nonces of a graph, and the same CuckooSolve forest is shared by
 * the other solver threads of that work. Progress goes into the miner's shared atomic counters. A
 * solver ends when its stripe is used up, when stop() is called, or when its thread is
 * interrupted. The verify and target checks sit between finding a cycle and sending it to the
 * client.
 */
package live.thought.jtminer.stratum;

import live.thought.jtminer.StratumMiner;
import live.thought.jtminer.algo.Cuckoo;
import live.thought.jtminer.algo.CuckooSolve;
import live.thought.jtminer.util.Console;
import live.thought.jtminer.util.Logger;

/**
 * One solver thread of a graph: adds the edges of nonces id, id + nThreads, ... to the shared
 * forest, verifies each 42-cycle found and submits those that are shares.
 */
public class StratumSolver implements Runnable {

    /**
     * Counts are added in batches of 4096 edges, so the threads rarely contend on the shared
     * atomic counter.
     */
    private static final int COUNT_BATCH = 4096;

    private final StratumClient client;
    private final StratumWork work;
    private final int id;
    private final CuckooSolve solve;
    private final StratumMiner miner;
    private volatile boolean stopped;

    public StratumSolver(StratumClient client, StratumWork work, int id, CuckooSolve solve, StratumMiner miner) {
        this.client = client;
        this.work = work;
        this.id = id;
        this.solve = solve;
        this.miner = miner;
    }

    public void stop() {
        stopped = true;
    }

    private boolean isStopped() {
        // An interrupt also ends the loop, so an executor shutdown stops the solver.
        return stopped || Thread.currentThread().isInterrupted();
    }

    @Override
    public void run() {
        // These are the path buffers of this thread, reused for every edge it adds.
        int[] us = new int[CuckooSolve.MAXPATHLEN];
        int[] vs = new int[CuckooSolve.MAXPATHLEN];
        int processed = 0;
        // The threads stripe the nonces: with nThreads 4, id 1 takes 1, 5, 9 and so on below
        // easiness.
        for (int nonce = id; nonce < solve.easiness && !isStopped(); nonce += solve.nThreads) {
            int[] cycle = solve.addEdge(nonce, us, vs);
            if (++processed == COUNT_BATCH) {
                miner.cycleCount.addAndGet(processed);
                processed = 0;
            }
            if (cycle != null) {
                found(cycle);
            }
        }
        // Adds the remainder below a full batch, including when the solver stopped early.
        miner.cycleCount.addAndGet(processed);
    }

    private void found(int[] cycle) {
        // A cycle recovered from the lock-free shared forest may not hold up, for example when
        // fewer than 42 nonces match; such cycles are only counted and logged.
        if (!Cuckoo.verify(solve.header, cycle, solve.easiness)) {
            miner.errorCount.incrementAndGet();
            Logger.log("42-cycle of job " + work.getJobId() + " failed verification");
            return;
        }
        miner.solutionCount.incrementAndGet();
        Logger.log("Solution for job " + work.getJobId() + " at ntime " + work.getNTime());
        // A valid cycle whose hash lies above the pool target is counted as a solution but is not
        // sent.
        if (!work.meetsTarget(cycle)) {
            Console.output("Solution found, below the pool's difficulty");
        } else if (!isStopped()) {
            client.submit(work, cycle);
        }
    }
}
