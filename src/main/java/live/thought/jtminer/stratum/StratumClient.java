/*
 * connect opens the socket, subscribes to get extranonce1 and the extranonce2 size, authorizes,
 * and then starts a reader thread that passes every line to handle. handle turns set_difficulty
 * into the difficulty of later work and each notify into a StratumWork with a new extranonce2. It
 * matches submit answers by the ids that submit recorded. When the reader ends, it starts
 * reconnection only if the socket is still the current one and disconnect has not cleared
 * connected. Solver threads call submit while the reader thread runs handle, hence the volatile
 * fields and the concurrent id set.
 */
package live.thought.jtminer.stratum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import live.thought.jtminer.StratumMiner;
import live.thought.jtminer.util.Console;
import live.thought.jtminer.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to a Stratum pool, one JSON object a line. Each mining.notify becomes a
 * StratumWork that goes to the observers and to the work handler; a connection lost other than by
 * disconnect() stops the work handler and starts the reconnection handler.
 */
public class StratumClient extends Observable {

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    /**
     * Given this client so that its retry loop can call connect again.
     */
    private final ReconnectionHandler reconnectionHandler = new ReconnectionHandler(this);
    /**
     * One counter serves both call and submit, so request ids never repeat within the client's
     * life.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Ids of submits still awaiting an answer; each one is removed when its answer arrives.
     */
    private final Set<Integer> submitIds = ConcurrentHashMap.newKeySet();
    private volatile StratumMiner.WorkHandler workHandler;
    private volatile Socket socket;
    private volatile PrintWriter out;
    private volatile boolean connected;
    /**
     * A work made before any set_difficulty uses difficulty 1.
     */
    private volatile double difficulty = 1;
    private String extranonce1;
    private int extranonce2Size;
    /**
     * Not reset by connect, so extranonce2 keeps counting across reconnections.
     */
    private long extranonce2Counter;

    public StratumClient(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public void setWorkHandler(StratumMiner.WorkHandler workHandler) {
        this.workHandler = workHandler;
    }

    public ReconnectionHandler getReconnectionHandler() {
        return reconnectionHandler;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects, subscribes and authorizes, then reads the pool's lines on a thread of its own. */
    public synchronized void connect() throws StratumException {
        try {
            // Kept in a local so that the reader thread can later tell whether its socket is still
            // the current one.
            Socket s = new Socket(host, port);
            socket = s;
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Autoflush sends each println line at once.
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            // The subscribe and authorize answers are read on this thread before the reader
            // starts, so only one thread reads from in at a time.
            JSONArray subscription = call(in, "mining.subscribe", new JSONArray().put("jtminer/" + StratumMiner.VERSION))
                    .getJSONArray("result");
            // result[1] is extranonce1 in hex; result[2] is the extranonce2 size in bytes.
            extranonce1 = subscription.getString(1);
            extranonce2Size = subscription.getInt(2);
            JSONObject authorization = call(in, "mining.authorize", new JSONArray().put(username).put(password));
            // A missing or non-boolean result counts as a refusal.
            if (!authorization.optBoolean("result")) {
                throw new StratumException("Worker '" + username + "' refused by the pool: " + authorization.opt("error"));
            }
            // Set before the reader starts, so that a reader that fails at once still finds
            // connected true and starts reconnection.
            connected = true;
            Logger.log("Connected to " + host + ":" + port + ", extranonce1 " + extranonce1);
            Console.output("@|green Connected to " + host + ":" + port + "|@");
            Thread reader = new Thread(() -> read(s, in), "Stratum-Reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | JSONException e) {
            throw new StratumException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
        } finally {
            // Any failure, including a refused worker, closes the half-open socket before the
            // exception leaves.
            if (!connected) {
                close();
            }
        }
    }

    /** Sends mining.submit; the pool's answer goes to handleSubmitSuccess or handleSubmitFailure. */
    public void submit(StratumWork work, int[] nonces) {
        // Shares found while offline are only logged and then discarded.
        if (!connected) {
            Logger.log("Share for job " + work.getJobId() + " dropped: not connected");
            return;
        }
        int id = nextId.getAndIncrement();
        // Registered before sending, so an answer cannot arrive before its id is known.
        submitIds.add(id);
        send(id, "mining.submit", new JSONArray().put(username).put(work.getJobId()).put(work.getExtranonce2())
                .put(work.getNTime()).put("00000000").put(HexFormat.of().formatHex(StratumWork.proof(nonces))));
        Console.output("Submitting share for job " + work.getJobId());
    }

    /** Closes the connection without reconnecting. */
    public void disconnect() {
        // Cleared before closing, so the reader, whose readLine then fails, sees connected false
        // and does not reconnect.
        connected = false;
        close();
        Logger.log("Disconnected from " + host + ":" + port);
    }

    /** Stops any reconnection and closes the connection; safe to call more than once. */
    public void cleanup() {
        // The retry loop is stopped first, so a sleeping attempt does not open a new connection
        // after the disconnect.
        reconnectionHandler.stop();
        disconnect();
    }

    private void close() {
        // The volatile is read once, so the null check and close act on the same socket.
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.log("Error closing socket: " + e.getMessage());
            }
        }
    }

    private void send(int id, String method, JSONArray params) {
        String line = new JSONObject().put("id", id).put("method", method).put("params", params).toString();
        Console.debug(">> " + line);
        out.println(line);
    }

    /** Sends a request and handles the pool's other lines until its answer comes. */
    private JSONObject call(BufferedReader in, String method, JSONArray params) throws IOException {
        int id = nextId.getAndIncrement();
        send(id, method, params);
        // Lines that come before the answer, such as a notify or a set_difficulty, are handled
        // rather than dropped; end of stream means the pool closed the connection.
        for (String line; (line = in.readLine()) != null;) {
            JSONObject message = receive(line);
            // Notifications carry a null id, which optInt turns into -1, and no request uses -1.
            if (message.optInt("id", -1) == id) {
                return message;
            }
            handle(message);
        }
        throw new IOException("connection closed by the pool");
    }

    private JSONObject receive(String line) {
        Console.debug("<< " + line);
        return new JSONObject(line);
    }

    private void read(Socket s, BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null;) {
                handle(receive(line));
            }
        } catch (IOException | RuntimeException e) {
            Logger.log("Reading from the pool failed: " + e.getMessage());
        }
        // A reader whose connection was replaced by a reconnect, or closed by disconnect, ends
        // without acting.
        if (s == socket && connected) {
            connected = false;
            close();
            Logger.log("Connection to " + host + ":" + port + " lost");
            Console.output("@|red Connection to pool lost|@");
            if (workHandler != null) {
                // Solvers stop working on the old job while the connection is down.
                workHandler.stop();
            }
            reconnectionHandler.startReconnection();
        }
    }

    private void handle(JSONObject message) {
        String method = message.optString("method", "");
        if (method.equals("mining.set_difficulty")) {
            // Only work made from later notify messages gets the new target; existing works keep
            // theirs.
            difficulty = message.getJSONArray("params").getDouble(0);
            Logger.log("Difficulty set to " + difficulty);
        } else if (method.equals("mining.notify")) {
            // Zero-padded to twice the byte size: with size 4 the format is %08x, so counter 5
            // gives 00000005.
            String extranonce2 = String.format("%0" + 2 * extranonce2Size + "x", extranonce2Counter++);
            StratumWork work = new StratumWork(message.getJSONArray("params"), extranonce1, extranonce2, difficulty);
            // Observable notifies only after setChanged, and notifyObservers clears the flag
            // again.
            setChanged();
            notifyObservers(work);
            if (workHandler != null) {
                workHandler.handleNewWork(work);
            }
        } else if (submitIds.remove(message.optInt("id", -1))) {
            if (message.optBoolean("result")) {
                workHandler.handleSubmitSuccess();
            } else {
                JSONArray error = message.optJSONArray("error");
                // A Stratum error array [code, message, ...] gives its message; otherwise the
                // error string is used, or "rejected".
                workHandler.handleSubmitFailure(error != null ? error.optString(1) : message.optString("error", "rejected"));
            }
        } else {
            Logger.log("Unhandled Stratum message: " + message);
        }
    }
}
