/*
 * Turns a throwable's printed stack trace, including its cause chain, into one string.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionUtil {

    /** The full stack trace of the exception (with its causes) as text. */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        // Writes into the in-memory writer; a null exception throws NullPointerException here.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
