/*
 * At the end of the decision audit transaction, marks each project as needing invitations and
 * creates its contract entry. It also settles fees for two specific fee methods, refreshes the
 * bid-open status and removes the project's default-value records. The flag changes are made in
 * memory per bill and written in one batch save after the loop.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.contract.SrcContractUtils;
import kd.scm.src.common.util.SrcDecisionUtil;

public class SrcDecisionAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // feeway is loaded so feeway.number can be read below, and the two invite flags because
        // they are set and saved here.
        e.getFieldKeys().add("feeway");
        e.getFieldKeys().add("isneedinvite");
        e.getFieldKeys().add("isneedinvite2");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            long projectId = SrmCommonUtil.getPkValue(billObj);

            // 设置邀请标识
            billObj.set("isneedinvite", "1");
            billObj.set("isneedinvite2", "1");

            ExtPluginContext context = new ExtPluginContext();
            context.setBillObj(billObj);
            context.setOperationKey(args.getOperationKey());
            // 创建合同录入单
            SrcContractUtils.createContractEntry(context);

            // 指定费用方式时，退还剩余费用并更新缴费结果
            String feeway = billObj.getString("feeway.number");
            // Only these two fee-way codes refund the surplus and then update the payment result,
            // and any other or empty code skips both. The refund runs before the result update.
            if ("C020702".equals(feeway) || "C020703".equals(feeway)) {
                FeeManageUtils.giveBackSurplus(projectId);
                FeeManageUtils.updatePaymentResult(projectId);
            }

            // 更新项目开标状态
            SrcBidOpenFacade.setProjectOpenStatus(projectId);

            // 删除该项目的默认值记录
            SrcDecisionUtil.deleteDefaultvauleLog(projectId);
        }
        // One save for all bills writes the invite flags set in the loop.
        PdsCommonUtils.saveDynamicObjects(billObjs);
    }
}
