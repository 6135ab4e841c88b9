/*
 * Handles the audit operation for archive bills of sourcing projects. When the transaction ends,
 * it recomputes the open status for each bill, passing the bill's own primary key to the
 * recalculation.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 寻源项目归档-归档单审核操作插件
 *
 */
public class SrcPlaceonfileAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fields = args.getFieldKeys();
        fields.add("filescheme");
        fields.add("bizstatus");
        fields.add("billdate");
        fields.add("bizstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            SrcBidOpenFacade.setProjectOpenStatus(SrmCommonUtil.getPkValue(billObj));
        }
    }

}
