// Stand-in for the host platform's type: gives loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("[info] " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("[error] " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                // Only the exception's toString is printed, so its stack trace is lost, whereas a
                // real logger writes the stack trace of the throwable it is given.
                System.err.println("[error] " + name + ": " + message + " " + e);
            }
        };
    }
}
