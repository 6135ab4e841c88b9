/*
 * Removes every src_defaultvaluelog record whose project field equals the given project id, in a
 * single delete call with no check on how many records matched.
 */
package kd.scm.src.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Decision (定标) helpers.
 */
public class SrcDecisionUtil {

    /** Deletes the default-value records (src_defaultvaluelog) kept for the project while deciding. */
    public static void deleteDefaultvauleLog(long projectId) {
        DeleteServiceHelper.delete("src_defaultvaluelog", new QFilter[] {new QFilter("project", "=", projectId)});
    }
}
