/*
 * Describes an extension handler: the bill fields it needs loaded before it runs, and the work it
 * does on the shared ExtPluginContext.
 */
package kd.scm.pds.common.extplugin;

import java.util.HashSet;
import java.util.Set;

/**
 * An extension handler run by {@link ExtPluginFactory#executeExtplugin(String, ExtPluginContext, boolean)}.
 */
public interface IExtPluginHandler extends IExtendPlugin {

    /**
     * The fields of the bill the handler reads, to be loaded by the operation that runs it; none by default.
     */
    default Set<String> getOnPreparePropertys() {
        // A new set on every call, so a caller may add to it without changing what other handlers
        // return.
        return new HashSet<>();
    }

    /**
     * Does the handler's work on the context. A handler reports a failure by setSucced(false) and a message,
     * or by throwing.
     */
    void process(ExtPluginContext context);
}
