/*
 * Runs the synthetic comparison calculation for each bill when the recalculate operation starts
 * its transaction. Any other operation key does nothing. For aptitude-audit bills it first pushes
 * the audit result through an extension plugin. It then calls the shared calculator with the fixed
 * entity key src_compare and the bill's primary key. A failed calculation cancels the operation
 * and writes a business log entry, except for aptitude-audit bills, whose calculation failures are
 * ignored.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * 比价综合计算
 */
public class SrcCompareCalculateOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // The id field is loaded because the failure log below reads it with getLong.
        fields.add("id");
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String opKey = args.getOperationKey();
        String opType = ResManager.loadKDString("综合计算异常", "SrcCompareCalculateOp_0", "scm-src-opplugin", new Object[0]);
        switch (opKey) {
            case "recalculate":
                DynamicObject[] billObjs = args.getDataEntities();
                for (DynamicObject billObj : billObjs) {
                    // Both aptitude-audit entity names are treated alike, and any other entity
                    // type goes straight to the calculation.
                    boolean isUpdateAptitude = "src_aptitudeaudit".equals(billObj.getDataEntityType().getName())
                            || "src_aptitudeaudit2".equals(billObj.getDataEntityType().getName());
                    if (isUpdateAptitude) {// 资质审查更新结果
                        updateAptitudeResult(billObj);
                    }
                    // The entity key passed is src_compare whatever the bill's own entity type,
                    // and the project id is the bill's primary key.
                    SrcGlobalCalcContext context = SrcCalcHelper.syntheticalCalculate("src_compare",
                            PdsCommonUtils.object2Long(billObj.getPkValue()));
                    // One failing bill cancels the whole batch, but the loop keeps calculating the
                    // remaining bills and logs each failure separately.
                    if (!context.isSucced() && !isUpdateAptitude) {
                        args.setCancelOperation(true);
                        PdsBizOperateLogUtils.recordBizOpLog(billObj.getLong("id"), billObj.getLong("id"),
                                billObj.getDataEntityType().getName(), opKey, opType, context.getMessage().toString());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 资质审查结果更新
     *
     * @param billObj
     */
    private void updateAptitudeResult(DynamicObject billObj) {
        // The bill serves as both bill and project object, and the operation key is fixed to audit
        // for the handler, whatever key triggered this plugin.
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        context.setProjectObj(billObj);
        context.setProjectId(SrmCommonUtil.getPkValue(billObj));
        context.setEntityId(billObj.getDataEntityType().getName());
        context.setOperationKey("audit");
        ExtPluginFactory.getInstance();
        ExtPluginFactory.executeExtplugin("SrcAptitudeAuditResultHandler", context, true);
    }

}
