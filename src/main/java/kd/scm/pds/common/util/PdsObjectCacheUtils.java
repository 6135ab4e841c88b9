/*
 * Reads single stored values of sourcing objects, each call running one query of src_project for
 * one field.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Frequently read values of sourcing objects.
 */
public class PdsObjectCacheUtils {

    /** The opening status (openstatus) of the project, "" when the project is not found. */
    public static String getProjectOpenStatus(long projectId) {
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "openstatus",
                new QFilter("id", "=", projectId).toArray());
        // An unknown project gives "", so callers can compare the result with status codes without
        // a null check.
        return project == null ? "" : project.getString("openstatus");
    }
}
