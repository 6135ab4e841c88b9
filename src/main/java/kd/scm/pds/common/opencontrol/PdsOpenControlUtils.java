/*
 * Deletes a project's bid-opening control details. It resolves the project from an
 * ExtPluginContext, and PdsOpenControlFacade uses it before writing new ones. Every delete filters
 * on "project" with the id from getProjectId, so all the methods act on the same project for the
 * same context. The entity names are public for the facade's use.
 */
package kd.scm.pds.common.opencontrol;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * Bid-opening control details (开标控制明细) of a project: the encryption detail
 * (pds_encryptdetail), the supplier encryption details (pds_supencryptdetail, per supplier and
 * package) and the bid-opening details (pds_bidopendetail, per package), all linked by "project".
 */
public class PdsOpenControlUtils {

    public static final String ENCRYPT_ENTITY = "pds_encryptdetail";
    public static final String SUP_ENCRYPT_ENTITY = "pds_supencryptdetail";
    public static final String BIDOPEN_ENTITY = "pds_bidopendetail";

    /** Deletes the project's encryption details. */
    public static void deleteEncryptDetail(ExtPluginContext context) {
        DeleteServiceHelper.delete(ENCRYPT_ENTITY, projectFilter(context).toArray());
    }

    /** Deletes the project's supplier encryption details. */
    public static void deleteSupEncryptDetail(ExtPluginContext context) {
        DeleteServiceHelper.delete(SUP_ENCRYPT_ENTITY, projectFilter(context).toArray());
    }

    /** Deletes the project's bid-opening details of the given packages; null deletes those of every package. */
    public static void deleteBidOpenDetail(ExtPluginContext context, Set<Long> packageIds) {
        QFilter filter = projectFilter(context);
        if (packageIds != null) {
            filter.and("package", "in", packageIds);
        }
        DeleteServiceHelper.delete(BIDOPEN_ENTITY, filter.toArray());
    }

    /** The project of the context: its project id, else the bill's projectf7, else the bill itself. */
    static long getProjectId(ExtPluginContext context) {
        // The context's project id comes first. The bill is read only when it is 0.
        long projectId = context.getProjectId();
        if (projectId == 0L && context.getBillObj() != null) {
            projectId = context.getBillObj().getLong("projectf7.id");
            // A bill without projectf7 is taken to be the project itself, so its own id is used.
            if (projectId == 0L) {
                projectId = context.getBillObj().getLong("id");
            }
        }
        // Returns 0 when the context has no project id and no bill. Callers such as
        // createControlDetail stop on 0.
        return projectId;
    }

    private static QFilter projectFilter(ExtPluginContext context) {
        // Built fresh on every call, so the extra package condition in deleteBidOpenDetail applies
        // only to that delete.
        return new QFilter("project", "=", getProjectId(context));
    }
}
