/*
 * Runs inside the audit and negotiation-open operations of a negotiation bill: it loads the fields
 * the bill needs, then, for each bill inside the transaction, takes either the open path or the
 * plain audit path. The open path is taken when the negotiation type is one of the two offline
 * values, or when the operation key is "negopen". Otherwise negAuditHandle runs. After either
 * path, the project's open status is recomputed. Only under "negopen" does a second pass run after
 * the transaction commits, calling negOpenAfterTX for each bill.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.negopen.SrcNegOpenFacade;

import org.apache.commons.lang.StringUtils;

public class SrcNegotiateAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Lists the fields to load onto each bill before the operation runs. A field left out here is
     * not loaded onto the data entities the handlers below receive.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("template");
        e.getFieldKeys().add("tplentry.tmp_bizobject");
        e.getFieldKeys().add("tplentry.tmp_template");
        e.getFieldKeys().add("tplentry.srctplid");
        e.getFieldKeys().add("negotiatetype");
        e.getFieldKeys().add("opentype");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("turns");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] negBillObjs = args.getDataEntities();
        String opKey = args.getOperationKey();
        for (DynamicObject negBillObj : negBillObjs) {
            // 议价方式
            String negotiatetype = negBillObj.getString("negotiatetype");
            // The project id comes from the loaded project reference and is reused for the
            // open-status recalculation after the branch.
            long projectId = SrmCommonUtil.getPkValue(negBillObj.getDynamicObject("project"));

            // 线下议价方式或开标操作均按开标处理
            boolean isNegOpen = StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue(), negotiatetype);
            isNegOpen = isNegOpen || StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue(), negotiatetype);
            // Example: an online negotiation type under the audit key leaves isNegOpen false and
            // takes the audit branch, while any negotiation type under "negopen" takes the open
            // branch.
            isNegOpen = isNegOpen || StringUtils.equals("negopen",opKey);

            if (isNegOpen) {
                // 非开标操作时更新业务状态
                if(!StringUtils.equals("negopen",opKey)){
                    SrcNegOpenFacade.updateNegBizStatus(negBillObj);
                }
                negOpenHandle(negBillObj,projectId);
            } else {
                // 审核处理
                SrcNegOpenFacade.negAuditHandle(negBillObj);
            }
            // 设置项目开标状态
            SrcBidOpenFacade.setProjectOpenStatus(projectId);
        }

    }

    /**
     * 事务提交后的操作
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Returns at once for any key other than "negopen", so an audit does no work after the
        // commit.
        String opKey = args.getOperationKey();
        if (!StringUtils.equals("negopen", opKey)) {
            return;
        }
        DynamicObject[] negBillObjs = args.getDataEntities();
        for (DynamicObject negBillObj : negBillObjs) {
            SrcNegOpenFacade.negOpenAfterTX(negBillObj);
        }

    }

    /**
     * 开标处理
     */
    private void negOpenHandle(DynamicObject billObj, long projectId) {
        // 开标处理
        SrcNegOpenFacade.negOpenHandle(billObj);
        // 开标处理报价明细
        SrcNegOpenFacade.negDetailsHandle(billObj);

    }

}
