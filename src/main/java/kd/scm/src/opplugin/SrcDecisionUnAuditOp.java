/*
 * Reverses the decision audit at the end of the unaudit transaction. It clears both invitation
 * flags, refreshes the project's bid-open status and deletes the contract entry, then saves all
 * bills in one batch. Fee refunds and default-value cleanup done at audit are not undone here.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.contract.SrcContractUtils;

public class SrcDecisionUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("feeway");
        e.getFieldKeys().add("isneedinvite");
        e.getFieldKeys().add("isneedinvite2");
    }

    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            // 清除邀请标识
            billObj.set("isneedinvite", null);
            billObj.set("isneedinvite2", null);
            // 更新项目开标状态
            SrcBidOpenFacade.setProjectOpenStatus(SrmCommonUtil.getPkValue(billObj));
            ExtPluginContext context = new ExtPluginContext();
            context.setBillObj(billObj);
            context.setOperationKey(args.getOperationKey());
            // 删除合同录入单
            SrcContractUtils.deleteContractEntry(context);
        }
        // A single save writes the cleared flags for all bills after the loop.
        PdsCommonUtils.saveDynamicObjects(billObjs);
    }

}
