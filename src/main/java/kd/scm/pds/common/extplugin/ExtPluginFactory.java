/*
 * Creates and runs extension handlers registered in a classpath properties file. getClassNames
 * reads the file again on every call and splits its comma list, and each lookup creates a fresh
 * object per class. executeExtplugin runs IExtPluginHandler instances on one context in one of two
 * failure modes. Nothing is cached, so every lookup costs a file read and reflection.
 */
package kd.scm.pds.common.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Gives the classes registered for an extension number, in order, a new instance of each on every call.
 * <p>
 * The registrations are read from {@code registrations/extplugins.properties} on the classpath (UTF-8), one line
 * per number: {@code <number>=<class>[,<class>...]}.
 */
public class ExtPluginFactory {

    private static final Log log = LogFactory.getLog(ExtPluginFactory.class);

    private static final String REGISTRATIONS = "/registrations/extplugins.properties";

    /**
     * Eagerly created singleton that holds no state; every lookup reads the registrations anew.
     */
    private static final ExtPluginFactory INSTANCE = new ExtPluginFactory();

    private ExtPluginFactory() {
    }

    public static ExtPluginFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the handlers registered for the number on the context, in order. With isFailContinue, a handler's
     * exception is logged and recorded on the context (failed, with its message) and the next handlers still
     * run; without it, an exception goes to the caller and a handler that leaves the context failed stops the
     * rest.
     */
    public static void executeExtplugin(String number, ExtPluginContext context, boolean isFailContinue) {
        List<IExtPluginHandler> handlers = getInstance().getExtPluginInstances(number);
        for (IExtPluginHandler handler : handlers) {
            // Checked before each handler, so in stop mode a handler that leaves the context
            // failed prevents the rest, and a context already failed on entry runs none.
            if (!isFailContinue && !context.isSucced()) {
                break;
            }
            // Stop mode lets any exception reach the caller, and the remaining handlers are
            // skipped.
            if (!isFailContinue) {
                handler.process(context);
                continue;
            }
            // Continue mode runs every handler regardless of the success flag, even after an
            // earlier handler set it false.
            try {
                handler.process(context);
            } catch (RuntimeException e) {
                log.error("executeExtplugin number=" + number + ", handler " + handler.getClass().getName()
                        + " failed", e);
                context.setSucced(false);
                // Falls back to the class name when the exception has no message, e.g. a bare
                // NullPointerException adds "java.lang.NullPointerException".
                String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
                // Appended after existing text with a newline, so two failures give
                // "first\nsecond".
                context.setMessage(context.getMessage() == null || context.getMessage().isEmpty() ? message
                        : context.getMessage() + "\n" + message);
            }
        }
    }

    /** A new instance of the first class registered for the number, or null when none is. */
    public <T> T getExtPluginInstance(String number) {
        List<T> instances = getExtPluginInstances(number);
        // Every registered class is still created; only the first instance is kept.
        return instances.isEmpty() ? null : instances.get(0);
    }

    /** New instances of the classes registered for the number, in order; empty when none is. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getExtPluginInstances(String number) {
        List<T> instances = new ArrayList<>();
        for (String className : getClassNames(number)) {
            try {
                // The cast is unchecked, so a class of the wrong type fails only where the caller
                // uses the element as T; every class needs a no-argument constructor.
                instances.add((T) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A single class that cannot be loaded or created makes the whole lookup fail.
                throw new IllegalStateException("cannot create extension " + className + " for " + number, e);
            }
        }
        return instances;
    }

    /**
     * New instances of the classes registered for the number, or of the default class when none is registered
     * and one is given.
     */
    public <T> List<T> getExtPluginInstancesSingle(String number, Class<T> defaultClass) {
        List<T> instances = getExtPluginInstances(number);
        // The default class is used only when nothing is registered, never in addition to
        // registered classes.
        if (instances.isEmpty() && defaultClass != null) {
            try {
                instances.add(defaultClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create extension " + defaultClass.getName(), e);
            }
        }
        return instances;
    }

    private static List<String> getClassNames(String number) {
        Properties registrations = new Properties();
        try (InputStream in = ExtPluginFactory.class.getResourceAsStream(REGISTRATIONS)) {
            // A missing file is not an error: the empty registrations give no classes.
            if (in != null) {
                registrations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRATIONS, e);
        }
        List<String> classNames = new ArrayList<>();
        // Entries are trimmed and empty ones dropped, e.g. "a.B, ,c.D" gives a.B and c.D; a number
        // with no line gives an empty list.
        for (String className : registrations.getProperty(number, "").split(",")) {
            if (!className.trim().isEmpty()) {
                classNames.add(className.trim());
            }
        }
        return classNames;
    }
}
