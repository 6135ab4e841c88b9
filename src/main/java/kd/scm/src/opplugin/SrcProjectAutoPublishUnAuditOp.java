/*
 * Undoes the audit-time publishing. For projects marked for automatic publishing it deletes their
 * quote bills, tender bills and supplier notices. It then hands the purchase list rows of every
 * project in the operation, not just the auto-published ones, to the cost detail handling.
 */
package kd.scm.src.opplugin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.PdsNoticeSupUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

public class SrcProjectAutoPublishUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        DynamicObject[] autoPublishObj = SrcBidCompTplUtil.getAutoPublishObjs(objs);
        SrcQuoteUtil.deleteQuoteBill(autoPublishObj);
        SrcTenderUtil.deleteTenderBill(autoPublishObj);
        PdsNoticeSupUtil.deleteNoticeSup(autoPublishObj);
        handleCostDetail(objs);
    }

    private void handleCostDetail(DynamicObject[] objs) {
        // Project ids go into a set, so duplicates are queried once. Only the id of each
        // src_purlistf7 row whose project is among them is fetched, and those rows pass to the
        // cost detail handler with false.
        Set<Long> idSet = Arrays.asList(objs).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("project", "in", idSet);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "id",
                qfilter.toArray());
        PdsCostDetailUtils.handleCostDetail("src_costdetail", rows, false);
    }
}
