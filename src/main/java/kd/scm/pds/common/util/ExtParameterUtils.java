/*
 * Reads extension parameters of a configuration row, found by id or by plug-in class name. It
 * picks the value from the row's parameter entry, where a row for the asked project wins over a
 * general row. Any miss (no configuration row, no matching parameter row) gives the caller's
 * default, with its type unchanged. Found values come back as text.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Extension parameters of configuration rows (flow configs, validator configs, extension plug-ins), read from
 * the store.
 * <p>
 * Store layout: the configuration row is a row of its entity ({@code pds_flowconfig} keyed by the source
 * flow id, i.e. a project's {@code srctype}; {@code pds_validatorconfig} keyed by the validator's plug-in id
 * and carrying its class name in {@code pluginname}; ...). Its entry {@code paramentry} holds one row per
 * parameter value:
 * <ul>
 * <li>{@code paramnumber}: the parameter number, e.g. "isAutoOpenAndPushScoreTask", "isAllowZeroPrice",
 * "src_project_audit";</li>
 * <li>{@code paramvalue}: the value as text ("1"/"0" for flags, "a;b;c" for lists, ...);</li>
 * <li>{@code project}: optional; a row naming a project is that project's own value and wins over the row
 * without a project.</li>
 * </ul>
 * A parameter with no row gives the caller's default value.
 */
public class ExtParameterUtils {

    private static final String PARAM_ENTRY = "paramentry";

    /** The parameter's value on the configuration row with that id, for that project. */
    public static Object getExtParameterValueById(String entityName, Object id, String paramNumber,
            Object defaultValue, long projectId) {
        // The id is converted to a long before the load. A row that does not exist gives the
        // default.
        DynamicObject configObj = BusinessDataServiceHelper.loadSingle(PdsCommonUtils.object2Long(id), entityName);
        return getParameterValue(configObj, paramNumber, defaultValue, projectId);
    }

    /** The parameter's value on the configuration row of that plug-in class. */
    public static Object getExtParameterValueByPluginname(String entityName, String pluginName, String paramNumber,
            Object defaultValue) {
        DynamicObject configObj = BusinessDataServiceHelper.loadSingle(entityName, "id,pluginname",
                new QFilter[] {new QFilter("pluginname", "=", pluginName)});
        // Project 0 means project-specific rows are never chosen here, only general rows.
        return getParameterValue(configObj, paramNumber, defaultValue, 0L);
    }

    /** A parameter value as a flag: true, a non-zero number, "1" or "true". */
    public static boolean convertToBoolen(Object value) {
        return PdsCommonUtils.object2Boolean(value);
    }

    private static Object getParameterValue(DynamicObject configObj, String paramNumber, Object defaultValue,
            long projectId) {
        if (configObj == null) {
            return defaultValue;
        }
        Object value = defaultValue;
        // A matching project row returns at once, while a general row only replaces the value
        // found so far, so the last general row wins. With a general row "0" and a row "1" for
        // project 5, project 5 gets "1" and project 7 gets "0".
        for (DynamicObject row : configObj.getDynamicObjectCollection(PARAM_ENTRY)) {
            if (!paramNumber.equals(row.getString("paramnumber"))) {
                continue;
            }
            long rowProjectId = PdsCommonUtils.object2Long(row.get("project"));
            if (rowProjectId == 0L) {
                value = row.getString("paramvalue");
            } else if (projectId != 0L && rowProjectId == projectId) {
                return row.getString("paramvalue");
            }
        }
        return value;
    }
}
