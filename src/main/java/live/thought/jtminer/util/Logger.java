/*
 * log is synchronized, so lines from several threads never interleave. The file is opened in
 * append mode and closed again for each line, so no file handle is held between calls.
 */
package live.thought.jtminer.util;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Writes nothing until logging is enabled (-X); then appends timestamped lines to
 * jtminer-INSTANCEID.log in the working directory.
 */
public class Logger {

    /**
     * The first eight characters of a random UUID are hex digits, which gives each run its own
     * file name.
     */
    private static final String INSTANCE_ID = UUID.randomUUID().toString().substring(0, 8);
    private static volatile boolean loggingEnabled;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }

    public static synchronized void log(String message) {
        if (!loggingEnabled) {
            return;
        }
        try (FileWriter writer = new FileWriter("jtminer-" + INSTANCE_ID + ".log", true)) {
            writer.write(LocalDateTime.now() + " [" + Thread.currentThread().getName() + "] " + message
                    + System.lineSeparator());
        } catch (IOException e) {
            // The failure is reported on stderr and swallowed, so log never throws to its caller.
            System.err.println("Cannot write log: " + e.getMessage());
        }
    }
}
