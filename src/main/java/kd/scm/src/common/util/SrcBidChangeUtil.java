/*
 * Finds and creates a project's failed-bid change bills from values that an extension-plugin
 * context carries. Both methods read those values from the context's paramMap2 under the entity
 * key and treat a missing map or a non-map value as empty. getBidChangeBill filters by project
 * and, when given, by change source. createBidChangeBill copies every value onto a new bill and
 * saves it.
 */
package kd.scm.src.common.util;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Change bills of a project (src_bidchange), used for the automatic failed-bid change.
 */
public class SrcBidChangeUtil {

    private static final String BID_CHANGE = "src_bidchange";

    /**
     * The project's change bill of the change source held by the context (paramMap2["src_bidchange"]
     * .changesource), or null.
     */
    public static DynamicObject getBidChangeBill(ExtPluginContext context) {
        long projectId = PdsCommonUtils.object2Long(context.getProjectId());
        QFilter filter = new QFilter("project", "=", projectId);
        Object changeSource = getValueMap(context).get("changesource");
        // Without a change source, any change bill of the project matches.
        if (changeSource != null) {
            filter.and("changesource", "=", changeSource);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(BID_CHANGE, "id", filter.toArray());
        // When several match, the first one in load order is returned, loaded with its id only.
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * Creates and saves a change bill of the context's project, with the values the context holds
     * under paramMap2["src_bidchange"], in status "A" (saved).
     */
    public static DynamicObject createBidChangeBill(ExtPluginContext context) {
        DynamicObject changeObj = BusinessDataServiceHelper.newDynamicObject(BID_CHANGE);
        // Each map key is used as a field name of the new bill, and its value is set as it stands.
        for (Map.Entry<?, ?> entry : getValueMap(context).entrySet()) {
            changeObj.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        // Set after the copy, so the project, status and date override any map values under the
        // same names.
        changeObj.set("project", PdsCommonUtils.object2Long(context.getProjectId()));
        changeObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        changeObj.set("billdate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {changeObj});
        return changeObj;
    }

    private static Map<?, ?> getValueMap(ExtPluginContext context) {
        Object valueMap = context.getParamMap2() == null ? null : context.getParamMap2().get(BID_CHANGE);
        return valueMap instanceof Map ? (Map<?, ?>) valueMap : Collections.emptyMap();
    }
}
