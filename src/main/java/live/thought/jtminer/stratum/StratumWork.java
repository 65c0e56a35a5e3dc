package live.thought.jtminer.stratum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HexFormat;

import live.thought.jtminer.algo.Cuckoo;

import org.json.JSONArray;

/**
 * One job of the pool, made from the params of mining.notify, the extranonce1 of the connection
 * and one extranonce2 of the client: its 80-byte header and its share target.
 */
public class StratumWork {

    private static final HexFormat HEX = HexFormat.of();
    private static final BigInteger MAX_TARGET = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE);

    private final String jobId;
    private final String extranonce2;
    private final int version;
    private final byte[] prevHash;
    private final byte[] merkleRoot;
    private final int nBits;
    private volatile int nTime;
    private final BigInteger target;

    public StratumWork(JSONArray notify, String extranonce1, String extranonce2, double difficulty) {
        this.jobId = notify.getString(0);
        this.extranonce2 = extranonce2;
        this.prevHash = HEX.parseHex(notify.getString(1));
        for (int i = 0; i < prevHash.length; i += 4) {
            reverse(prevHash, i, i + 4);
        }
        byte[] root = doubleSha256(HEX.parseHex(notify.getString(2) + extranonce1 + extranonce2 + notify.getString(3)));
        JSONArray branches = notify.getJSONArray(4);
        for (int i = 0; i < branches.length(); i++) {
            root = doubleSha256(concat(root, HEX.parseHex(branches.getString(i))));
        }
        this.merkleRoot = root;
        this.version = Integer.parseUnsignedInt(notify.getString(5), 16);
        this.nBits = Integer.parseUnsignedInt(notify.getString(6), 16);
        this.nTime = Integer.parseUnsignedInt(notify.getString(7), 16);
        this.target = new BigDecimal(MAX_TARGET).divide(new BigDecimal(difficulty), 0, RoundingMode.DOWN).toBigInteger();
    }

    public String getJobId() {
        return jobId;
    }

    public String getExtranonce2() {
        return extranonce2;
    }

    /** ntime as the pool writes it: 8 hex digits, big-endian. */
    public String getNTime() {
        return String.format("%08x", nTime);
    }

    /** Moves ntime on by one second, so the next header, and its graph, is new. */
    public void updateNTime() {
        nTime++;
    }

    public byte[] getHeader() {
        return ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(version).put(prevHash).put(merkleRoot).putInt(nTime).putInt(nBits).putInt(0)
                .array();
    }

    /** The proof as sent: each nonce 4 bytes little-endian. */
    public static byte[] proof(int[] nonces) {
        ByteBuffer proof = ByteBuffer.allocate(4 * nonces.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int nonce : nonces) {
            proof.putInt(nonce);
        }
        return proof.array();
    }

    /** True when double SHA-256 of header and proof, read little-endian, is within the target. */
    public boolean meetsTarget(int[] nonces) {
        byte[] hash = reverse(doubleSha256(concat(getHeader(), proof(nonces))), 0, 32);
        return new BigInteger(1, hash).compareTo(target) <= 0;
    }

    /** Reverses bytes from (inclusive) to to (exclusive) in place. */
    private static byte[] reverse(byte[] bytes, int from, int to) {
        for (int i = from, j = to - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
        return bytes;
    }

    private static byte[] doubleSha256(byte[] data) {
        return Cuckoo.sha256(Cuckoo.sha256(data));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }
}
