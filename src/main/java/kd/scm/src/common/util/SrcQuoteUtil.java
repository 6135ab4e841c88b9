/*
 * Creates and deletes quote bills by passing the quote-bill entity to SrcTenderUtil's shared bill
 * routines, so quote bills follow the same per-supplier, per-package and skip-existing rules as
 * tender bills.
 */
package kd.scm.src.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Quote bills (tnd_quotebill): one per project, invited supplier and package, each with the
 * supplier's purchase-list rows (src_purlistf7, parentid = quote bill, pentitykey "tnd_quotebill").
 */
public class SrcQuoteUtil {

    private static final String QUOTE_BILL = "tnd_quotebill";

    /**
     * Creates the quote bills of the projects for their valid invited suppliers (only those of the
     * given invite rows when the list is not empty), skipping suppliers that already have one.
     */
    public static void createQuoteBill(DynamicObject[] projectObjs, List<DynamicObject> inviteRows) {
        // Purchase-list rows are always created with quote bills, whereas a tender-bill caller
        // chooses whether to create them.
        SrcTenderUtil.createBills(QUOTE_BILL, projectObjs, true, inviteRows);
    }

    /** Deletes the projects' quote bills with their purchase-list rows. */
    public static void deleteQuoteBill(DynamicObject[] projectObjs) {
        SrcTenderUtil.deleteBills(QUOTE_BILL, projectObjs);
    }
}
