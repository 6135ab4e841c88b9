/*
 * Handles the unaudit operation for archive bills. Inside the transaction, each bill's business
 * status is set back to processing and its archived flag is cleared. When the transaction ends,
 * the open status is recomputed with the bill's own primary key, as in the audit operation.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 寻源项目归档-归档单反审核操作插件
 *
 */
public class SrcPlaceonfileUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fields = args.getFieldKeys();
        fields.add("filescheme");
        fields.add("bizstatus");
        fields.add("billdate");
        fields.add("bizstatus");
        // isarchived has to be loaded because the transaction step writes it.
        fields.add("isarchived");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            // 进行中
            billObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
            billObj.set("isarchived", false);
            
        }
    }

    /**
     * 操作事务结束时
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            // Running at transaction end means the recalculation comes after the status and
            // archive changes made in beginOperationTransaction.
            SrcBidOpenFacade.setProjectOpenStatus(SrmCommonUtil.getPkValue(billObj));
        }
    }
}
