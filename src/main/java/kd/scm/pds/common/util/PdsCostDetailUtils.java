/*
 * Reads a project's cost-detail rule and maintains the cost-detail rows tied to purchase-list
 * rows. The rule readers prefer the value on the object in hand and otherwise run one query of
 * src_project. Every rule value passes through rule(), which turns null or blank into "0".
 * Deletion works either by project and entry ids or by project ids alone. Status changes load the
 * matching rows, set billstatus and save them in one call.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Cost details (构成明细) of purchase-list rows, kept in src_costdetail: one row per cost line with
 * "project" and "entryid" (the id of the src_purlistf7 row, as text) and "billstatus".
 */
public class PdsCostDetailUtils {

    private static final String COST_ENTITY = "src_costdetail";
    /** Project field holding the rule: "0" not enabled, "1" cost detail required, "2" cost model required. */
    private static final String RULE_FIELD = "enablecostdetail";

    /** The project's cost-detail rule ("0" when the project or its rule is missing). */
    public static String isEnableCostDetail(long projectId) {
        DynamicObject project = QueryServiceHelper.queryOne("src_project", RULE_FIELD,
                new QFilter("id", "=", projectId).toArray());
        // A missing project and a blank rule both give "0", and " 1 " is trimmed to "1".
        return project == null ? "0" : rule(project.getString(RULE_FIELD));
    }

    /** The project's cost-detail rule, read from the project object or, if it does not carry it, the store. */
    public static String isEnableCostDetail(DynamicObject projectObj) {
        if (projectObj == null) {
            return "0";
        }
        // The field on the object is used when present, even if it differs from the stored
        // project.
        if (projectObj.containsProperty(RULE_FIELD)) {
            return rule(projectObj.getString(RULE_FIELD));
        }
        // Otherwise the project's primary key, parsed from its text, drives the stored lookup of
        // the other overload.
        return isEnableCostDetail(Long.parseLong(String.valueOf(projectObj.getPkValue())));
    }

    /** Deletes the cost details of the given purchase-list rows of the project (nothing when the rule is "0"). */
    public static void deleteCostByEntryIds(long projectId, Set<String> entryIds, String enableRule) {
        // The rule passed in is normalized the same way, so null or blank also counts as not
        // enabled. An empty id set deletes nothing.
        if ("0".equals(rule(enableRule)) || entryIds == null || entryIds.isEmpty()) {
            return;
        }
        // Both conditions must hold, so rows of another project with the same entry id are left
        // alone.
        QFilter filter = new QFilter("project", "=", projectId).and("entryid", "in", entryIds);
        DeleteServiceHelper.delete(COST_ENTITY, filter.toArray());
    }

    /** Deletes every cost detail of the projects. */
    public static void deleteCostByProjectIds(List<Long> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(COST_ENTITY, new QFilter("project", "in", projectIds).toArray());
    }

    /**
     * Sets the status of the cost details of the given purchase-list rows (rows carrying "id"):
     * audited ("C") when isAudit, back to saved ("A") otherwise, and saves them.
     */
    public static void handleCostDetail(String costEntity, DynamicObjectCollection purlistRows, boolean isAudit) {
        if (purlistRows == null || purlistRows.isEmpty()) {
            return;
        }
        Collection<String> entryIds = new ArrayList<>(purlistRows.size());
        for (DynamicObject row : purlistRows) {
            // Entry ids are collected as text because cost rows store entryid as text.
            entryIds.add(row.getString("id"));
        }
        // Only billstatus is loaded, which is the only field changed and saved. The filter is on
        // entryid alone, not on the project.
        DynamicObject[] costs = BusinessDataServiceHelper.load(costEntity, "billstatus",
                new QFilter("entryid", "in", entryIds).toArray());
        if (costs.length == 0) {
            return;
        }
        for (DynamicObject cost : costs) {
            cost.set("billstatus", isAudit ? BillStatusEnum.AUDIT.getVal() : BillStatusEnum.SAVE.getVal());
        }
        SaveServiceHelper.save(costs);
    }

    private static String rule(String value) {
        return value == null || value.trim().isEmpty() ? "0" : value.trim();
    }
}
