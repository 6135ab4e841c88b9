/*
 * Pushes notice bills after audit and records on each source bill that its notice went out. The
 * bill type is taken from the first entity, and a bill is skipped when getNoticeDefaultValue gives
 * it an empty map. Once every push has succeeded, the pushed bills are reloaded with just the two
 * flag fields, flagged through updatePushNoticeStatus and saved together.
 */
package kd.scm.src.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.PdsBOTPUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsFlowConfigUtils;

/**
 * After audit, pushes a notice bill (src_sourcenotice from a project, src_decisionnotice from a
 * decision) from each one whose flow contains the matching notice node, then sets that bill's notice flag.
 */
public class SrcProjectAutoNoticeAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        super.onPreparePropertys(evt);
        evt.getFieldKeys().add("isbidnotice");
        evt.getFieldKeys().add("iswinnotice");
        evt.getFieldKeys().add("isendnotice");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // push a notice for each bill whose flow contains a notice node
        DynamicObject[] billObjs = args.getDataEntities();
        String billType = billObjs[0].getDynamicObjectType().getName();
        Set<Long> idSet = new HashSet<Long>();
        for (DynamicObject billObj : billObjs) {
            Map<String, Object> defaultValue = getNoticeDefaultValue(billObj, billType);
            if (null == defaultValue || defaultValue.size() == 0) {
                continue;
            }
            // Any type other than src_project targets src_decisionnotice. However,
            // getNoticeDefaultValue returns an empty map for types other than src_project and
            // src_decision, so only those two reach this call.
            Map<String, Object> resultMap = PdsBOTPUtils.pushBill(billType,
                    "src_project".equals(billType) ? "src_sourcenotice" : "src_decisionnotice", billObj, defaultValue);
            // resultMap must hold a Boolean under succed; its message entry goes into the
            // localized error text, which is logged and thrown, so later bills are neither pushed
            // nor flagged.
            if(!(Boolean)resultMap.get("succed")){
                String message = String.format(ResManager.loadKDString("\u4e0b\u63a8\u516c\u544a\u5931\u8d25: %1$s\u3002",
                        "SrcProjectAutoNoticeAuditOp_0", "scm-src-opplugin",
                        new Object[0]), resultMap.get("message"));
                BizLog.log(message);
                throw new KDBizException(message);
            }
            idSet.add(SrmCommonUtil.getPkValue(billObj));
        }
        if (idSet.size() > 0){
            // Only ids of successfully pushed bills are flagged; bills skipped for lacking a
            // notice node keep their flags.
            QFilter qfilter = new QFilter("id", "in", idSet);
            DynamicObject[] rows = BusinessDataServiceHelper.load(billType, "isbidnotice,iswinnotice", qfilter.toArray());
            for (DynamicObject row : rows) {
                updatePushNoticeStatus(row, billType);
            }
            PdsCommonUtils.saveDynamicObjects(rows);
        }
    }

    /**
     * Returns a map holding pentitykey when the bill's flow contains the matching publish node:
     * src_publishnotice for a project, src_publishwinnotice for a decision. Otherwise it returns
     * an empty map, never null.
     */
    private Map<String, Object> getNoticeDefaultValue(DynamicObject billObj, String billType){
        Map<String, Object> defaultValue = new HashMap<String, Object>(1);
        switch (billType){
            case "src_project":
                if (PdsFlowConfigUtils.existsSpecificNode(billObj, PdsBizNodeEnums.PUBLISHNOTICE.getValue())){
                    defaultValue.put("pentitykey", "src_publishnotice");
                }
                break;
            case "src_decision":
                if (PdsFlowConfigUtils.existsSpecificNode(billObj, PdsBizNodeEnums.PUBLISHWINNOTICE.getValue())){
                    defaultValue.put("pentitykey", "src_publishwinnotice");
                }
                break;
        }
        return defaultValue;
    }

    /**
     * Project bills get isbidnotice and decision bills get iswinnotice; other types are left
     * unchanged.
     */
    private void updatePushNoticeStatus(DynamicObject billObj, String billType){
        switch (billType){
            case "src_project":
                billObj.set("isbidnotice", true);
                break;
            case "src_decision":
                billObj.set("iswinnotice", true);
                break;
        }
    }
}
