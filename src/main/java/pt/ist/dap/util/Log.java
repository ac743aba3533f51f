/*
 * Prints debug messages to standard output only while DEBUGMODE is on, and exceptions with their
 * location to standard error.
 */
package pt.ist.dap.util;

/**
 * Debug and error output of the framework.
 */
public class Log {

    public static boolean DEBUGMODE = false;

    public static void debug(String message) {
        if (DEBUGMODE) {
            System.out.println(message);
        }
    }

    public static void exception(Throwable ex, String where) {
        System.err.println(where + ": " + ex);
    }
}
