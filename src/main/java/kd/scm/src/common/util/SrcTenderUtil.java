/*
 * Builds and removes the per-supplier bills of sourcing projects, either tender or quote bills
 * depending on the entity passed in. createBills reads each project's valid invited suppliers, its
 * existing bills and its undiscarded item rows, makes one bill per new supplier and package, and
 * optionally copies matching item rows onto each bill through createSupplierRow. All bills and
 * rows are saved together at the end. deleteBills removes a project's bills together with the item
 * rows that point to them.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * Tender bills (tnd_tenderbill): one per project, invited supplier and package, with the supplier's
 * purchase-list rows when asked for (src_purlistf7, parentid = tender bill, pentitykey
 * "tnd_tenderbill").
 */
public class SrcTenderUtil {

    private static final String TENDER_BILL = "tnd_tenderbill";

    /**
     * Creates the tender bills of the projects for their valid invited suppliers (only those of the
     * given invite rows when the list is not empty), skipping suppliers that already have one. The
     * suppliers' purchase-list rows are created with them only when createPurlist is true (false
     * when quote bills carrying those rows were created just before).
     */
    public static void createTenderBill(DynamicObject[] projectObjs, boolean createPurlist,
            List<DynamicObject> inviteRows) {
        createBills(TENDER_BILL, projectObjs, createPurlist, inviteRows);
    }

    /** Creates the bills of that entity (tender or quote bills) as createTenderBill describes. */
    static void createBills(String billEntity, DynamicObject[] projectObjs, boolean createPurlist,
            List<DynamicObject> inviteRows) {
        // A null array does nothing, but an empty one still reaches the final saves, which are
        // skipped because nothing was collected.
        if (projectObjs == null) {
            return;
        }
        // The invite-row pks act as a filter: with rows given, only those invites of each project
        // are turned into bills.
        Set<Long> inviteIds = new HashSet<>();
        if (inviteRows != null) {
            for (DynamicObject row : inviteRows) {
                inviteIds.add(SrmCommonUtil.getPkValue(row));
            }
        }
        List<DynamicObject> bills = new ArrayList<>();
        List<DynamicObject> purlistRows = new ArrayList<>();
        for (DynamicObject projectObj : projectObjs) {
            long projectId = SrmCommonUtil.getPkValue(projectObj);
            // Invites without a supplier (id 0) are excluded, so every bill has a real supplier.
            QFilter inviteFilter = SupplierUtil.getValidInviteSupplierFilter(projectId, 0L).and("supplier", "!=", 0L);
            if (!inviteIds.isEmpty()) {
                inviteFilter.and("id", "in", inviteIds);
            }
            Set<String> existing = new HashSet<>();
            for (DynamicObject bill : QueryServiceHelper.query(billEntity, "supplier.id,package.id",
                    new QFilter[] {new QFilter("project", "=", projectId)})) {
                // Keys join supplier and package ids, e.g. supplier 5 with package 0 gives "5|0",
                // so the same supplier can hold one bill per package.
                existing.add(bill.getLong("supplier.id") + "|" + bill.getLong("package.id"));
            }
            // Item rows are the project's rows with supplier 0, meaning not yet tied to a
            // supplier; they are loaded once per project and reused for every invite.
            DynamicObject[] itemRows = BusinessDataServiceHelper.load("src_purlistf7",
                    DynamicObjectUtil.getSelectfields("src_purlistf7", false),
                    new QFilter[] {new QFilter("project", "=", projectId).and("supplier", "=", 0L)
                            .and("isdiscarded", "!=", "1")});
            for (DynamicObject invite : BusinessDataServiceHelper.load("src_supplierinvite",
                    "id,supplier.id,package.id,suppliertype,supname", inviteFilter.toArray())) {
                long supplierId = invite.getLong("supplier.id");
                long packageId = invite.getLong("package.id");
                // A failed add means a bill for this pair already exists or was made earlier in
                // this loop, so duplicate invites also yield only one bill.
                if (!existing.add(supplierId + "|" + packageId)) {
                    continue;
                }
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(billEntity);
                // The id is generated up front because the supplier rows made below need the
                // bill's pk as their parentid before anything is saved.
                bill.set("id", DB.genLongId(billEntity));
                bill.set("project", projectId);
                bill.set("org", projectObj.getLong("org.id"));
                bill.set("supplier", supplierId);
                // An empty supplier type falls back to bd_supplier.
                bill.set("suppliertype", invite.getString("suppliertype").isEmpty() ? "bd_supplier"
                        : invite.getString("suppliertype"));
                bill.set("supname", invite.getString("supname"));
                bill.set("package", packageId);
                bill.set("turns", "1");
                bill.set("billstatus", BillStatusEnum.SAVE.getVal());
                bill.set("billdate", TimeServiceHelper.now());
                bill.set("srcentryid", SrmCommonUtil.getPkValue(invite));
                bills.add(bill);
                for (DynamicObject itemRow : itemRows) {
                    // A bill with package 0 takes every item row, while a bill for package 7 takes
                    // only the items whose package id is 7.
                    if (createPurlist && (packageId == 0L || packageId == itemRow.getLong("package.id"))) {
                        purlistRows.add(createSupplierRow(itemRow, bill));
                    }
                }
            }
        }
        if (!bills.isEmpty()) {
            // Bills are saved before their rows, and only once after every project has been
            // processed.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        if (!purlistRows.isEmpty()) {
            SaveServiceHelper.save(purlistRows.toArray(new DynamicObject[0]));
        }
    }

    /** Deletes the projects' tender bills with their purchase-list rows. */
    public static void deleteTenderBill(DynamicObject[] projectObjs) {
        deleteBills(TENDER_BILL, projectObjs);
    }

    /** Deletes the projects' bills of that entity (tender or quote bills) with their purchase-list rows. */
    static void deleteBills(String billEntity, DynamicObject[] projectObjs) {
        // Unlike createBills, an empty array returns early here too.
        if (projectObjs == null || projectObjs.length == 0) {
            return;
        }
        Set<Long> projectIds = new HashSet<>();
        for (DynamicObject projectObj : projectObjs) {
            projectIds.add(SrmCommonUtil.getPkValue(projectObj));
        }
        Set<Long> billIds = new HashSet<>();
        for (DynamicObject bill : QueryServiceHelper.query(billEntity, "id",
                new QFilter[] {new QFilter("project", "in", projectIds)})) {
            billIds.add(bill.getLong("id"));
        }
        if (billIds.isEmpty()) {
            return;
        }
        // Child rows are found by both parent entity and parent id, so tender and quote rows with
        // the same parent id are kept apart; they are deleted before the bills themselves.
        DeleteServiceHelper.delete("src_purlistf7", new QFilter[] {new QFilter("pentitykey", "=", billEntity)
                .and("parentid", "in", billIds)});
        DeleteServiceHelper.delete(billEntity, new QFilter[] {new QFilter("id", "in", billIds)});
    }

    /** The bill supplier's row for one purchase-list item: a copy of the item row, to be tendered or quoted. */
    private static DynamicObject createSupplierRow(DynamicObject itemRow, DynamicObject bill) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("src_purlistf7");
        // Copies every scalar and reference value of the item row but skips its id, so the new row
        // gets its own, and skips entry collections.
        for (IDataEntityProperty property : itemRow.getDataEntityType().getProperties()) {
            Object value = itemRow.get(property.getName());
            if (!"id".equals(property.getName()) && !(value instanceof DynamicObjectCollection)) {
                row.set(property.getName(), value);
            }
        }
        long itemId = itemRow.getLong("purlist.id");
        // The link points to the item's own purlist, or to the item row itself when that is 0,
        // e.g. an item row with pk 42 and no purlist links to 42.
        row.set("purlist", itemId == 0L ? SrmCommonUtil.getPkValue(itemRow) : itemId);
        row.set("srcentryid", SrmCommonUtil.getPkValue(itemRow));
        row.set("parentid", bill.getPkValue());
        row.set("pentitykey", bill.getDataEntityType().getName());
        row.set("supplier", bill.get("supplier"));
        row.set("suppliertype", bill.get("suppliertype"));
        row.set("suppliername", bill.get("supname"));
        row.set("turns", bill.get("turns"));
        row.set("billtype", "2");
        row.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue());
        return row;
    }
}
