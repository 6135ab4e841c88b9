/*
 * Publishes sourcing to suppliers. autoPublish first keeps only the auto-publish projects, then
 * splits them by what their flow creates: quote bills only, tender bills only, or both. It hands
 * the same invited-supplier rows to each creator. updatePublishStatus then flags the supplier rows
 * concerned as published.
 */
package kd.scm.src.common.util;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Publishing the tender/quote bills of auto-publish projects to their suppliers.
 */
public class SrcPublishUtils {

    /**
     * Creates, for the auto-publish projects among these, the quote bills, tender bills or both (after the
     * nodes of their flow) for the given invited-supplier rows (src_supplierinvite).
     */
    public static void autoPublish(DynamicObject[] projectObjs, List<DynamicObject> inviteRows) {
        DynamicObject[] autoPublishObjs = SrcBidCompTplUtil.getAutoPublishObjs(projectObjs);
        SrcQuoteUtil.createQuoteBill(SrcBidCompTplUtil.getOnlyCreateQuoObjs(autoPublishObjs), inviteRows);
        SrcTenderUtil.createTenderBill(SrcBidCompTplUtil.getOnlyCreateTenderObjs(autoPublishObjs), true, inviteRows);
        DynamicObject[] allCreateObjs = SrcBidCompTplUtil.getAllCreateObjs(autoPublishObjs);
        // Projects whose flow needs both bills get a quote bill first and then a tender bill; here
        // the tender creator receives false, unlike the tender-only call above, which passes true.
        if (allCreateObjs.length > 0) {
            SrcQuoteUtil.createQuoteBill(allCreateObjs, inviteRows);
            SrcTenderUtil.createTenderBill(allCreateObjs, false, inviteRows);
        }
    }

    /** Marks the supplier rows of that entity with those ids as published ({@code ispublish}) and saves them. */
    public static void updatePublishStatus(String entityKey, Set<Long> rowIds) {
        if (rowIds == null || rowIds.isEmpty()) {
            return;
        }
        // Ids with no matching row are simply skipped, and an empty id set has already returned
        // before any query.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityKey, "id,ispublish",
                new QFilter("id", "in", rowIds).toArray());
        for (DynamicObject row : rows) {
            row.set("ispublish", Boolean.TRUE);
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }
}
