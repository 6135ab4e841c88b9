package kd.scm.pds.common.extplugin;

import java.io.Serializable;

/**
 * Marker of the classes that answer an extension number; they are registered for it in
 * registrations/extplugins.properties and created by {@link ExtPluginFactory}.
 */
public interface IExtendPlugin extends Serializable {
}
