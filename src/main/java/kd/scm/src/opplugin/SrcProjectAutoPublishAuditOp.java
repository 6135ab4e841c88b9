/*
 * After audit, creates bids for the projects that SrcBidCompTplUtil marks for automatic
 * publishing, split into three groups. Quote-only projects get quote bills, tender-only projects
 * get tender bills, and projects needing both get a quote bill followed by a tender bill. Only the
 * last group is checked for emptiness. The tender call passes true for the tender-only group and
 * false for the combined one.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

public class SrcProjectAutoPublishAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        DynamicObject[] autoPublishObj = SrcBidCompTplUtil.getAutoPublishObjs(objs);
        DynamicObject[] onlyCreateQuoObjs = SrcBidCompTplUtil.getOnlyCreateQuoObjs(autoPublishObj);
        SrcQuoteUtil.createQuoteBill(onlyCreateQuoObjs, null);

        DynamicObject[] onlyCreateTenderObjs = SrcBidCompTplUtil.getOnlyCreateTenderObjs(autoPublishObj);
        SrcTenderUtil.createTenderBill(onlyCreateTenderObjs, true, null);

        DynamicObject[] allCreateObjs = SrcBidCompTplUtil.getAllCreateObjs(autoPublishObj);
        if (allCreateObjs.length > 0) {
            SrcQuoteUtil.createQuoteBill(allCreateObjs, null);
            SrcTenderUtil.createTenderBill(allCreateObjs, false, null);
        }
    }

}
