// Stand-in for the host platform's type: the business log, written to stderr.
package kd.bos.logging;

public class BizLog {
    public static void log(String message) {
        System.err.println("[bizlog] " + message);
    }
}
