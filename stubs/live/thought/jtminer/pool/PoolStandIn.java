package live.thought.jtminer.pool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import live.thought.jtminer.algo.Cuckoo;
import live.thought.jtminer.stratum.StratumWork;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Stratum mining pool, which this machine lacks: for the tests and for trying the
 * miner by hand. It hands every connection one job at difficulty 1 and checks each share for real
 * with the miner's own StratumWork and verifier.
 *
 * Usage: PoolStandIn PORT [JOB_ID [PREVHASH [COINB1 [COINB2 [VERSION [NBITS [NTIME]]]]]]]
 */
public class PoolStandIn {

    public static final int EASINESS = 1 << 24;
    public static final int FIRST_EXTRANONCE1 = 0x10000000;
    private static final double DIFFICULTY = 1;

    private final ServerSocket server;
    private final JSONArray job;
    private final AtomicInteger nextExtranonce1 = new AtomicInteger(FIRST_EXTRANONCE1);
    private final Set<String> shares = ConcurrentHashMap.newKeySet();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    public final AtomicInteger acceptedShares = new AtomicInteger();

    public PoolStandIn(int port, String... fields) throws IOException {
        String[] job = { "1", "00000000" + "11".repeat(28), "01000000010000", "ffffffff01", "20000000", "1d00ffff",
                String.format("%08x", System.currentTimeMillis() / 1000) };
        System.arraycopy(fields, 0, job, 0, fields.length);
        this.job = new JSONArray().put(job[0]).put(job[1]).put(job[2]).put(job[3]).put(new JSONArray())
                .put(job[4]).put(job[5]).put(job[6]).put(true);
        this.server = new ServerSocket(port);
        new Thread(this::accept, "Pool-Accept").start();
        System.out.println("Pool stand-in listening on port " + server.getLocalPort() + ", job " + this.job);
    }

    public static void main(String[] args) throws IOException {
        new PoolStandIn(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes every open connection, as a pool that restarts would; it keeps listening. */
    public void dropConnections() throws IOException {
        for (Socket s : connections) {
            s.close();
        }
    }

    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                connections.add(s);
                new Thread(() -> serve(s), "Pool-Connection").start();
            }
        } catch (IOException e) {
            System.out.println("Pool stand-in stopped listening: " + e.getMessage());
        }
    }

    private void serve(Socket s) {
        String extranonce1 = String.format("%08x", nextExtranonce1.getAndIncrement());
        String worker = null;
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null;) {
                JSONObject request = new JSONObject(line);
                Object id = request.opt("id");
                JSONArray params = request.optJSONArray("params", new JSONArray());
                switch (request.optString("method")) {
                case "mining.subscribe":
                    reply(out, id, new JSONArray().put(new JSONArray()).put(extranonce1).put(4), null);
                    break;
                case "mining.authorize":
                    if (params.optString(0).isEmpty()) {
                        reply(out, id, false, "Worker name is empty");
                        break;
                    }
                    worker = params.getString(0);
                    reply(out, id, true, null);
                    System.out.println("Worker " + worker + " authorized, extranonce1 " + extranonce1);
                    out.println(new JSONObject().put("id", JSONObject.NULL).put("method", "mining.set_difficulty")
                            .put("params", new JSONArray().put(DIFFICULTY)));
                    // This pool sends its one job only once, right after authorize, and never
                    // sends a new one, whereas a Stratum pool sends a fresh mining.notify whenever
                    // the chain moves on.
                    out.println(new JSONObject().put("id", JSONObject.NULL).put("method", "mining.notify").put("params", job));
                    break;
                case "mining.submit":
                    String reason = check(extranonce1, params);
                    reply(out, id, reason == null, reason);
                    System.out.println((reason == null ? "Accepted share from " : "Rejected share (" + reason + ") from ")
                            + worker + ": " + params);
                    break;
                default:
                    reply(out, id, null, "Unknown method");
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Connection " + extranonce1 + " ended: " + e.getMessage());
        } finally {
            connections.remove(s);
        }
    }

    private static void reply(PrintWriter out, Object id, Object result, String error) {
        out.println(new JSONObject().put("id", id).put("result", result == null ? JSONObject.NULL : result)
                .put("error", error == null ? JSONObject.NULL : new JSONArray().put(20).put(error).put(JSONObject.NULL)));
    }

    /** Null for a valid share, else the reason it is refused. */
    private String check(String extranonce1, JSONArray params) {
        if (!job.getString(0).equals(params.optString(1))) {
            return "Job not found";
        }
        JSONArray notify = new JSONArray(job.toString()).put(7, params.getString(3));
        StratumWork work = new StratumWork(notify, extranonce1, params.getString(2), DIFFICULTY);
        ByteBuffer proof = ByteBuffer.wrap(HexFormat.of().parseHex(params.getString(5))).order(ByteOrder.LITTLE_ENDIAN);
        int[] nonces = new int[proof.remaining() / 4];
        proof.asIntBuffer().get(nonces);
        if (!Cuckoo.verify(work.getHeader(), nonces, EASINESS)) {
            return "Invalid proof";
        }
        if (!work.meetsTarget(nonces)) {
            return "Share above target";
        }
        if (!shares.add(extranonce1 + params.getString(2) + params.getString(3) + params.getString(5))) {
            return "Duplicate share";
        }
        acceptedShares.incrementAndGet();
        return null;
    }
}
