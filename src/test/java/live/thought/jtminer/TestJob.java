package live.thought.jtminer;

import live.thought.jtminer.stratum.StratumWork;

import org.json.JSONArray;

/**
 * A job of the pool stand-in whose first work (extranonce1 10000000, extranonce2 00000000) has a
 * graph with one 42-cycle, found by running the miner against the stand-in.
 */
public final class TestJob {

    public static final String JOB_ID = "1";
    public static final String[] FIELDS = { JOB_ID, "00000000" + "11".repeat(28), "01000000010000", "ffffffff01",
            "20000000", "1d00ffff", "69430044" };
    public static final int[] NONCES = { 591481, 1957925, 2212375, 2346889, 2973174, 3513774, 3786623, 4119431,
            4289695, 4638488, 4822432, 5177838, 5238598, 5680618, 5733933, 5924540, 7110001, 7385683, 7884469,
            8255153, 8404138, 8547671, 9719760, 10209194, 10341971, 10646178, 10894512, 11635561, 12103515,
            12606121, 12719147, 12943529, 13484318, 13576774, 14352128, 15441509, 15624433, 15877632, 16329426,
            16443497, 16453919, 16740324 };

    private TestJob() {
    }

    /** The first work of the job as the miner makes it, under another job id if asked. */
    public static StratumWork work(String jobId) {
        JSONArray notify = new JSONArray().put(jobId).put(FIELDS[1]).put(FIELDS[2]).put(FIELDS[3]).put(new JSONArray())
                .put(FIELDS[4]).put(FIELDS[5]).put(FIELDS[6]).put(true);
        return new StratumWork(notify, "10000000", "00000000", 1);
    }
}
