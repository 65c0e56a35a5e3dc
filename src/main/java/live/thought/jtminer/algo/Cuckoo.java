package live.thought.jtminer.algo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cuckoo Cycle with 2^24 nodes a side: the SipHash-2-4 keys of a header, the nodes of an edge,
 * and the check of a proof, which the miner and the pool both use.
 */
public final class Cuckoo {

    public static final int PROOFSIZE = 42;
    public static final int NODEBITS = 24;
    private static final long NODEMASK = (1L << NODEBITS) - 1;

    private Cuckoo() {
    }

    /** k0 and k1: the first two 8-byte words of SHA-256(header), little-endian. */
    public static long[] keys(byte[] header) {
        ByteBuffer hash = ByteBuffer.wrap(sha256(header)).order(ByteOrder.LITTLE_ENDIAN);
        return new long[] { hash.getLong(0), hash.getLong(8) };
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SipHash-2-4 of one 8-byte message. */
    static long siphash24(long k0, long k1, long message) {
        long v0 = k0 ^ 0x736f6d6570736575L;
        long v1 = k1 ^ 0x646f72616e646f6dL;
        long v2 = k0 ^ 0x6c7967656e657261L;
        long v3 = k1 ^ 0x7465646279746573L;
        long last = 8L << 56;
        v3 ^= message;
        // Two compression rounds for the message, two for the length block, four to finish.
        for (int round = 0; round < 8; round++) {
            v0 += v1; v1 = Long.rotateLeft(v1, 13); v1 ^= v0; v0 = Long.rotateLeft(v0, 32);
            v2 += v3; v3 = Long.rotateLeft(v3, 16); v3 ^= v2;
            v0 += v3; v3 = Long.rotateLeft(v3, 21); v3 ^= v0;
            v2 += v1; v1 = Long.rotateLeft(v1, 17); v1 ^= v2; v2 = Long.rotateLeft(v2, 32);
            if (round == 1) {
                v0 ^= message;
                v3 ^= last;
            } else if (round == 3) {
                v0 ^= last;
                v2 ^= 0xff;
            }
        }
        return v0 ^ v1 ^ v2 ^ v3;
    }

    /** The u (uorv 0, even) or v (uorv 1, odd) node of the edge of a nonce. */
    public static int sipnode(long[] keys, int nonce, int uorv) {
        return (int) (siphash24(keys[0], keys[1], 2L * nonce + uorv) & NODEMASK) << 1 | uorv;
    }

    /** True when the nonces are 42 ascending edges below easiness that form one 42-cycle. */
    public static boolean verify(byte[] header, int[] nonces, int easiness) {
        if (nonces.length != PROOFSIZE) {
            return false;
        }
        long[] keys = keys(header);
        int[] uvs = new int[2 * PROOFSIZE];
        for (int n = 0; n < PROOFSIZE; n++) {
            if (nonces[n] < 0 || nonces[n] >= easiness || (n > 0 && nonces[n] <= nonces[n - 1])) {
                return false;
            }
            uvs[2 * n] = sipnode(keys, nonces[n], 0);
            uvs[2 * n + 1] = sipnode(keys, nonces[n], 1);
        }
        // From endpoint i, the one other edge end on the same node leads on to that edge's far end.
        int length = 0;
        int i = 0;
        do {
            int j = i;
            for (int k = (i + 2) % uvs.length; k != i; k = (k + 2) % uvs.length) {
                if (uvs[k] == uvs[i]) {
                    if (j != i) {
                        return false; // a node with three edges
                    }
                    j = k;
                }
            }
            if (j == i) {
                return false; // a dead end
            }
            i = j ^ 1;
            length++;
        } while (i != 0);
        return length == PROOFSIZE;
    }
}
