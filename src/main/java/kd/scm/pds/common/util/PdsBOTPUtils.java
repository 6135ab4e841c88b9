/*
 * Pushes a source bill into a new bill of another entity and records the source-to-target link in
 * the bill tracker. The single method fills the target from the source and from the caller's
 * defaults, then saves the target and the tracker row. It reports the outcome in a map instead of
 * throwing.
 */
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Pushing (下推) one bill into another and keeping the link in the bill tracker (botp_billtracker).
 */
public class PdsBOTPUtils {

    /**
     * Creates a target bill from the source bill and saves it, then records the link source -> target
     * in botp_billtracker (sbillid, tbillid, sentitykey, tentitykey).
     * <p>The target gets the source's org and billno, "parentid" = source id (text), "srcbilltype" =
     * source entity key, "entitykey" = target entity key, billstatus "A", creator and create time, and
     * then every default value given (e.g. "pentitykey").
     *
     * @return "succed" (Boolean), "message" (String, the failure text) and "tbillid" (Long) of the new bill
     */
    public static Map<String, Object> pushBill(String sourceEntity, String targetEntity, DynamicObject sourceObj,
            Map<String, Object> defaultValue) {
        // The keys differ by outcome. Success gives succed, message (empty) and tbillid, while
        // failure gives only succed and message, so callers cannot expect tbillid then.
        Map<String, Object> result = new HashMap<>(4);
        try {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            target.set("parentid", String.valueOf(sourceObj.getPkValue()));
            target.set("srcbilltype", sourceEntity);
            target.set("entitykey", targetEntity);
            if (sourceObj.get("org") != null) {
                target.set("org", sourceObj.get("org"));
            }
            target.set("billno", sourceObj.getString("billno"));
            target.set("billstatus", BillStatusEnum.SAVE.getVal());
            target.set("creator", RequestContext.get().getCurrUserId());
            target.set("createtime", TimeServiceHelper.now());
            // Defaults are applied after the fixed fields, so a default for a key such as
            // billstatus or billno overrides the value set above.
            if (defaultValue != null) {
                for (Map.Entry<String, Object> entry : defaultValue.entrySet()) {
                    target.set(entry.getKey(), entry.getValue());
                }
            }
            // The target is saved before the tracker row is built, so that target.getPkValue()
            // below refers to the saved bill.
            SaveServiceHelper.save(new DynamicObject[] {target});

            DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("botp_billtracker");
            tracker.set("sbillid", sourceObj.getPkValue());
            tracker.set("tbillid", target.getPkValue());
            tracker.set("sentitykey", sourceEntity);
            tracker.set("tentitykey", targetEntity);
            SaveServiceHelper.save(new DynamicObject[] {tracker});

            result.put("succed", Boolean.TRUE);
            result.put("message", "");
            result.put("tbillid", target.getPkValue());
        } catch (RuntimeException e) {
            result.put("succed", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
