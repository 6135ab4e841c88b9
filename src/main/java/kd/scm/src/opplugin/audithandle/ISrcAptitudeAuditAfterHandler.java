package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * A handler run after the aptitude audit transaction (SrcAptitudeAuditServiceOp); the handlers are registered
 * under this interface's simple name.
 */
public interface ISrcAptitudeAuditAfterHandler extends IExtPluginHandler {
}
