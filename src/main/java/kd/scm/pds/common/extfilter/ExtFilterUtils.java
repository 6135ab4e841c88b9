/*
 * Works out, from the bill's entity and properties, which field path holds its source type or
 * source flow, and reads base data through such a path. Both getters share one rule and differ
 * only in the base name.
 */
package kd.scm.pds.common.extfilter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Where a sourcing bill keeps its source type (寻源方式) and source flow (寻源流程): apply and demand
 * bills on sourcetype2/srctype2, the project on sourcetype/srctype, other bills on their projectf7.
 */
public class ExtFilterUtils {

    public static String getSourceTypeField(DynamicObject billObj) {
        return fieldOf(billObj, "sourcetype");
    }

    public static String getSourceFlowField(DynamicObject billObj) {
        return fieldOf(billObj, "srctype");
    }

    /** The base data the (dotted) field names on the bill, or null when it is empty. */
    public static DynamicObject getBaseObjFromBillObj(DynamicObject billObj, String field) {
        if (billObj == null || field == null) {
            return null;
        }
        // An unset reference gives null.
        return billObj.getDynamicObject(field);
    }

    private static String fieldOf(DynamicObject billObj, String field) {
        // A null bill throws NullPointerException here, unlike getBaseObjFromBillObj.
        String entity = billObj.getDataEntityType().getName();
        // Checked first: an apply or demand bill, or any bill with the "2" property, uses that
        // property even if it also has the plain one.
        if ("src_apply".equals(entity) || "src_demand".equals(entity) || billObj.containsProperty(field + "2")) {
            return field + "2";
        }
        if ("src_project".equals(entity) || billObj.containsProperty(field)) {
            return field;
        }
        // Fallback for a bill with neither property, e.g. "projectf7.sourcetype", read through the
        // bill's project reference.
        return "projectf7." + field;
    }
}
