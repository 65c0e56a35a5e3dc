package live.thought.jtminer.stratum;

/** A pool that cannot be reached, or that refuses the worker. */
public class StratumException extends Exception {

    public StratumException(String message) {
        super(message);
    }

    public StratumException(String message, Throwable cause) {
        super(message, cause);
    }
}
