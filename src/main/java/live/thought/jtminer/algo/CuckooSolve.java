package live.thought.jtminer.algo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The graph of one header, shared without locks by the solver threads. Each node points to its
 * parent in a forest; an edge whose two ends have the same root closes a cycle.
 */
public class CuckooSolve {

    public static final int MAXPATHLEN = 8192;

    public final byte[] header;
    public final int easiness;
    public final int nThreads;
    private final long[] keys;
    /** The parent of each node plus one; 0 for a root. */
    private final int[] cuckoo = new int[2 << Cuckoo.NODEBITS];

    public CuckooSolve(byte[] header, int easiness, int nThreads) {
        this.header = header;
        this.easiness = easiness;
        this.nThreads = nThreads;
        this.keys = Cuckoo.keys(header);
    }

    /**
     * Adds the edge of a nonce, using us and vs (MAXPATHLEN long) for its two paths. Returns the
     * 42 nonces of the cycle that the edge closes, if it closes one of that length; else null.
     */
    public int[] addEdge(int nonce, int[] us, int[] vs) {
        int u0 = Cuckoo.sipnode(keys, nonce, 0);
        int v0 = Cuckoo.sipnode(keys, nonce, 1);
        int nu = path(u0, us);
        int nv = path(v0, vs);
        if (nu < 0 || nv < 0) {
            return null; // a path broken by another thread
        }
        if (us[nu] == vs[nv]) {
            int min = Math.min(nu, nv);
            for (nu -= min, nv -= min; us[nu] != vs[nv]; nu++, nv++) {
            }
            return nu + nv + 1 == Cuckoo.PROOFSIZE ? recover(us, nu, vs, nv) : null;
        }
        // The shorter path is reversed, so its start becomes a root joined to the other end.
        if (nu < nv) {
            while (nu-- > 0) {
                cuckoo[us[nu + 1]] = us[nu] + 1;
            }
            cuckoo[u0] = v0 + 1;
        } else {
            while (nv-- > 0) {
                cuckoo[vs[nv + 1]] = vs[nv] + 1;
            }
            cuckoo[v0] = u0 + 1;
        }
        return null;
    }

    private int path(int u, int[] us) {
        int nu = 0;
        us[0] = u;
        for (int parent = cuckoo[u]; parent != 0; parent = cuckoo[parent - 1]) {
            if (++nu >= MAXPATHLEN) {
                return -1;
            }
            us[nu] = parent - 1;
        }
        return nu;
    }

    private static long edge(int a, int b) {
        return (a & 1) == 0 ? (long) a << 32 | b : (long) b << 32 | a;
    }

    /** The nonces whose edges lie on the cycle, ascending. */
    private int[] recover(int[] us, int nu, int[] vs, int nv) {
        Set<Long> cycle = new HashSet<>();
        cycle.add(edge(us[0], vs[0]));
        for (int i = 0; i < nu; i++) {
            cycle.add(edge(us[i], us[i + 1]));
        }
        for (int i = 0; i < nv; i++) {
            cycle.add(edge(vs[i], vs[i + 1]));
        }
        int[] nonces = new int[Cuckoo.PROOFSIZE];
        int found = 0;
        for (int nonce = 0; nonce < easiness && found < nonces.length; nonce++) {
            if (cycle.contains(edge(Cuckoo.sipnode(keys, nonce, 0), Cuckoo.sipnode(keys, nonce, 1)))) {
                nonces[found++] = nonce;
            }
        }
        return Arrays.copyOf(nonces, found);
    }
}
