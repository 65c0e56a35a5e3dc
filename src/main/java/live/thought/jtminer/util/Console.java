package live.thought.jtminer.util;

import org.fusesource.jansi.Ansi;

/**
 * Console output with the @|colour text|@ markup rendered. Level 2 (-D) also shows debug lines,
 * such as the Stratum traffic.
 */
public class Console {

    private static volatile int level = 1;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void output(String s) {
        System.out.println(Ansi.ansi().render(s));
    }

    /** Printed as it is, since the Stratum lines are not markup. */
    public static void debug(String s) {
        if (level >= 2) {
            System.out.println(s);
        }
    }
}
