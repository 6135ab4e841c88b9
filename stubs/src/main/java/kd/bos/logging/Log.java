// Stand-in for the host platform's type: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** Logs a message whose "{}" marks are replaced by the args in order. */
    default void info(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(message);
    }

    void error(String message);

    void error(String message, Throwable e);
}
