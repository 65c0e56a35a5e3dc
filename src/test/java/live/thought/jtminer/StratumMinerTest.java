/*
 * Runs the StratumMiner constructor with bad arguments and checks the message of the cause inside
 * the IllegalArgumentException.
 */
package live.thought.jtminer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StratumMinerTest {

    /**
     * The checked text is the cause's message, not the message of the thrown exception.
     */
    private static String failure(String... args) {
        return assertThrows(IllegalArgumentException.class, () -> new StratumMiner(args)).getCause().getMessage();
    }

    @Test
    void namesEveryMissingOptionInOneError() {
        // All missing options go into one message, in the order host, port, username.
        assertEquals("Missing: host (-h), port (-P), username (-u)", failure());
        assertEquals("Missing: port (-P)", failure("-h", "localhost", "-u", "worker1"));
    }

    @Test
    void refusesThreadCountBelowOne() {
        assertEquals("Thread count must be >= 1", failure("-h", "localhost", "-P", "3333", "-u", "worker1", "-t", "0"));
    }
}
