/*
 * Handles the unaudit operation for negotiation bills. Inside the transaction, for each bill it
 * runs the unaudit handler, recomputes the project open status and sets the bill's business status
 * back to the save value. The preparation step also loads isquotebidopen, which the audit
 * operation does not request.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.negopen.SrcNegOpenFacade;

public class SrcNegotiateUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("turns");
        e.getFieldKeys().add("negotiatetype");
        e.getFieldKeys().add("opentype");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("isquotebidopen");
    }

    /**
     * 执行操作事务开始时
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] negBillObjs = args.getDataEntities();
        for (DynamicObject negBillObj : negBillObjs) {
            // The project id is read before the handler runs and is reused for the status
            // recalculation.
            long projectId = SrmCommonUtil.getPkValue(negBillObj.getDynamicObject("project"));
            // 反审核处理
            SrcNegOpenFacade.negUnAuditHandle(negBillObj);
            // 设置开标状态
            SrcBidOpenFacade.setProjectOpenStatus(projectId);
            // 重置业务状态
            negBillObj.set("bizstatus", BillStatusEnum.SAVE.getVal());
        }

    }

}
