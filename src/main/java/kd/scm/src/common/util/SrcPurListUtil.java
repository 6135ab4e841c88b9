/*
 * Keeps a project's purchase list (src_purlistf7) in step with its src_purlist bills and its
 * invited suppliers. On audit, one item row is written per list entry and tied back to that entry
 * through srcentryid, so a re-audit updates the row instead of duplicating it; unaudit deletes
 * those item rows and the list's packages. Invitations and tender-supplier rows come from the
 * suppliers on entries or on invite rows, each supplier and package pair only once. Quick build
 * copies each item row into one supplier row per matching invited supplier. The private helpers
 * resolve the project, reload the list with its entries and copy field values.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * Purchase-list (采购清单) helpers.
 * <p>
 * The project's purchase list lives in src_purlistf7, one row per item and supplier: the item rows
 * (supplier 0) are the templates, written from an audited src_purlist bill (parentid = list id,
 * pentitykey "src_purlist", purlist = the row itself); supplier rows copy an item row and point to
 * it through purlist.
 */
public class SrcPurListUtil {

    private static final String PURLIST_F7 = "src_purlistf7";

    private static final String PURLIST = "src_purlist";

    /** Values that are not copied from a source row to a new purchase-list row. */
    private static final Set<String> NO_COPY_FIELDS = new HashSet<>(Arrays.asList("id", "seq"));

    /**
     * On audit of a purchase list: its entries become "to quote" and each is written to the
     * project's purchase list (src_purlistf7) as an item row, updating the row written by an
     * earlier audit of the same entry.
     */
    public static void updatePurListEntry(DynamicObject purlistObj) {
        long listId = SrmCommonUtil.getPkValue(purlistObj);
        long projectId = getProjectId(purlistObj);
        Map<Long, DynamicObject> oldRows = new HashMap<>();
        // Collects the item rows from an earlier audit of this list, keyed by the entry id they
        // came from; reusing them is what turns a second audit into an update rather than an
        // insert.
        for (DynamicObject row : BusinessDataServiceHelper.load(PURLIST_F7, "id,srcentryid",
                new QFilter[] {new QFilter("parentid", "=", listId).and("pentitykey", "=", PURLIST)
                        .and("supplier", "=", 0L)})) {
            oldRows.put(row.getLong("srcentryid"), row);
        }
        List<DynamicObject> saveRows = new ArrayList<>();
        // Entries come from a fresh load, and that loaded object, not purlistObj, is the one saved
        // after the loop.
        DynamicObject listObj = loadList(purlistObj);
        for (DynamicObject entry : listObj.getDynamicObjectCollection("entryentity")) {
            entry.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue());
            long entryId = SrmCommonUtil.getPkValue(entry);
            DynamicObject itemRow = oldRows.get(entryId);
            if (itemRow == null) {
                itemRow = BusinessDataServiceHelper.newDynamicObject(PURLIST_F7);
                // A new row gets its id up front because purlist must point at the row itself
                // before anything is saved.
                itemRow.set("id", DB.genLongId(PURLIST_F7));
            }
            // Copying comes first so the fixed keys set below overwrite same-named values taken
            // from the entry; id is never copied, so a reused row keeps its own id.
            copyValues(entry, itemRow);
            itemRow.set("purlist", itemRow.getPkValue());
            itemRow.set("project", projectId);
            itemRow.set("parentid", listId);
            itemRow.set("pentitykey", PURLIST);
            itemRow.set("srcentryid", entryId);
            itemRow.set("supplier", 0L);
            itemRow.set("billtype", "1");
            itemRow.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue());
            itemRow.set("isdiscarded", "0");
            // turns keeps any value already on the row or taken from the entry; only an empty one
            // starts at 1.
            if (itemRow.getString("turns").isEmpty()) {
                itemRow.set("turns", "1");
            }
            // The list's org is used only when neither the entry nor an earlier audit supplied
            // one.
            if (!purlistObj.getString("org").isEmpty() && itemRow.getString("org").isEmpty()) {
                itemRow.set("org", purlistObj.get("org"));
            }
            saveRows.add(itemRow);
        }
        SaveServiceHelper.save(new DynamicObject[] {listObj});
        if (!saveRows.isEmpty()) {
            SaveServiceHelper.save(saveRows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * For a list whose suppliers come from the list itself (issourcesupplier): every supplier named
     * on an entry becomes an invited supplier of the project (src_supplierinvite), once per
     * supplier and package.
     */
    public static void createSupDataBySourceList(DynamicObject purlistObj) {
        long projectId = getProjectId(purlistObj);
        Set<String> invited = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_supplierinvite", "supplier.id,package.id",
                new QFilter[] {new QFilter("billid", "=", projectId)})) {
            invited.add(row.getLong("supplier.id") + "|" + row.getLong("package.id"));
        }
        List<DynamicObject> invites = new ArrayList<>();
        for (DynamicObject entry : loadList(purlistObj).getDynamicObjectCollection("entryentity")) {
            DynamicObject supplier = entry.getDynamicObject("supplier");
            long supplierId = SrmCommonUtil.getPkValue(supplier);
            long packageId = entry.getLong("package.id");
            // Set.add returns false for a key already present, which skips both earlier
            // invitations and repeats within this list; entries without a supplier (id 0) are
            // skipped as well. Example: two entries naming supplier 7 in package 3 produce a
            // single invite.
            if (supplierId == 0L || !invited.add(supplierId + "|" + packageId)) {
                continue;
            }
            DynamicObject invite = BusinessDataServiceHelper.newDynamicObject("src_supplierinvite");
            invite.set("billid", projectId);
            invite.set("project", projectId);
            invite.set("suppliertype", "bd_supplier");
            invite.set("supplier", supplierId);
            invite.set("supname", supplier.getString("name"));
            invite.set("package", packageId);
            invite.set("isinvite", "1");
            invites.add(invite);
        }
        if (!invites.isEmpty()) {
            SaveServiceHelper.save(invites.toArray(new DynamicObject[0]));
        }
    }

    /**
     * On unaudit of a purchase list: removes the item rows written from it (src_purlistf7) and the
     * packages built for it (src_packagef7), and sets its entries back to status "A".
     */
    public static void deletePurlistCompPackage(DynamicObject purlistObj) {
        long listId = SrmCommonUtil.getPkValue(purlistObj);
        // Only this list's item rows (supplier 0) are removed here; supplier rows copied from them
        // are removed by deleteBidMaterial.
        DeleteServiceHelper.delete(PURLIST_F7, new QFilter[] {new QFilter("parentid", "=", listId)
                .and("pentitykey", "=", PURLIST).and("supplier", "=", 0L)});
        DeleteServiceHelper.delete("src_packagef7", new QFilter[] {new QFilter("parentid", "=", listId)});
        DynamicObject listObj = loadList(purlistObj);
        for (DynamicObject entry : listObj.getDynamicObjectCollection("entryentity")) {
            entry.set("entrystatus", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] {listObj});
    }

    /**
     * Quick purchase: removes the suppliers' bid rows (supplier rows of src_purlistf7) built from
     * this list's items.
     */
    public static void deleteBidMaterial(DynamicObject purlistObj) {
        long listId = SrmCommonUtil.getPkValue(purlistObj);
        // Supplier rows built by quickBuildPurListData take parentid and pentitykey from the item
        // row they copy, which is how this filter finds them.
        DeleteServiceHelper.delete(PURLIST_F7, new QFilter[] {new QFilter("parentid", "=", listId)
                .and("pentitykey", "=", PURLIST).and("supplier", "!=", 0L)});
    }

    /**
     * Creates the tender-supplier rows (src_bidopensupplier) of the project for the given invited
     * supplier rows, one per supplier and package not yet there, and adds them to supplierList
     * (unsaved).
     */
    public static void createTenderSupEntry(DynamicObject projectObj, DynamicObjectCollection inviteRows,
            List<DynamicObject> supplierList) {
        long projectId = SrmCommonUtil.getPkValue(projectObj);
        // Keys already saved for the project and keys added in the loop share one set, so a
        // supplier and package pair is never added twice, even when it repeats within inviteRows;
        // saving supplierList is left to the caller.
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_bidopensupplier", "supplier.id,package.id",
                new QFilter[] {new QFilter("billid", "=", projectId)})) {
            existing.add(row.getLong("supplier.id") + "|" + row.getLong("package.id"));
        }
        for (DynamicObject invite : inviteRows) {
            long supplierId = invite.getLong("supplier.id");
            long packageId = invite.getLong("package.id");
            if (supplierId == 0L || !existing.add(supplierId + "|" + packageId)) {
                continue;
            }
            DynamicObject tenderSup = BusinessDataServiceHelper.newDynamicObject("src_bidopensupplier");
            tenderSup.set("billid", projectId);
            tenderSup.set("project", projectId);
            // An empty supplier type on the invite falls back to bd_supplier, the same type that
            // createSupDataBySourceList writes.
            tenderSup.set("suppliertype", invite.getString("suppliertype").isEmpty() ? "bd_supplier"
                    : invite.getString("suppliertype"));
            tenderSup.set("supplier", supplierId);
            tenderSup.set("supname", invite.getString("supname"));
            tenderSup.set("package", packageId);
            tenderSup.set("srcentryid", SrmCommonUtil.getPkValue(invite));
            tenderSup.set("istender", "0");
            tenderSup.set("isdiscard", "0");
            supplierList.add(tenderSup);
        }
    }

    /**
     * The project's purchase-list items (src_purlistf7 rows without supplier), keyed by the item id
     * (purlist.id, the row's own id when unset).
     */
    public static Map<String, DynamicObject> getPurlistAllEntryMap(long projectId) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : loadItemRows(projectId)) {
            long itemId = row.getLong("purlist.id");
            // Item rows written on audit have purlist set to themselves, so both branches normally
            // yield the row id; putIfAbsent keeps the first loaded row when two rows share an item
            // id, and LinkedHashMap keeps the load order.
            map.putIfAbsent(String.valueOf(itemId == 0L ? SrmCommonUtil.getPkValue(row) : itemId), row);
        }
        return map;
    }

    /**
     * The purchase-list component data the bill already has, keyed by component key: for each
     * component key of the project's items, the bill's component header if it exists.
     */
    public static Map<String, DynamicObject> getPurlistCompDataMap(String entityName, long billId) {
        Map<String, DynamicObject> map = new HashMap<>();
        DynamicObject billObj = QueryServiceHelper.queryOne(entityName, "project.id",
                new QFilter[] {new QFilter("id", "=", billId)});
        // When the bill is not found or has no project, billId itself is taken as the project id,
        // the same fallback that getProjectId uses.
        long projectId = billObj == null || billObj.getLong("project.id") == 0L ? billId
                : billObj.getLong("project.id");
        for (DynamicObject row : loadItemRows(projectId)) {
            String compKey = row.getString("compkey.number");
            // Items without a component key are skipped, and each key is looked up only once, even
            // when many items share it.
            if (compKey.isEmpty() || map.containsKey(compKey)) {
                continue;
            }
            DynamicObject compObj = TemplateUtil.getComponentData(billId, entityName, compKey);
            // getComponentData gives a new unsaved header (id 0) when the bill has none yet.
            if (SrmCommonUtil.getPkValue(compObj) != 0L) {
                map.put(compKey, compObj);
            }
        }
        return map;
    }

    /**
     * Quick build applies to an existing decision of a quick-purchase source class whose list has
     * not been built yet (openstatus not "4").
     */
    public static boolean isQuickBuildPurListData(DynamicObject decisionObj) {
        // A decision that is missing or already at the OPEN status never qualifies, whatever its
        // source class.
        if (decisionObj == null || BidOpenStatusEnums.OPEN.getValue().equals(decisionObj.getString("openstatus"))) {
            return false;
        }
        return SrcQuickPurUtil.isQuickPurchase(decisionObj.getDynamicObject("sourceclass"));
    }

    /**
     * Builds the supplier rows of the project's purchase list directly (without quoting): every item
     * gets a row for each invited supplier of its package (or of the whole project), opened and
     * ready for the decision. Rows already there are kept.
     */
    public static void quickBuildPurListData(DynamicObject decisionObj) {
        // The decision's own id is used as the project id for every query below.
        long projectId = SrmCommonUtil.getPkValue(decisionObj);
        DynamicObject[] itemRows = loadItemRows(projectId);
        if (itemRows.length == 0) {
            return;
        }
        DynamicObjectCollection invites = QueryServiceHelper.query("src_supplierinvite",
                "supplier.id,suppliertype,supname,package.id",
                new QFilter[] {SupplierUtil.getValidInviteSupplierFilter(projectId, 0L).and("supplier", "!=", 0L)});
        Set<String> existing = new HashSet<>();
        // Existing supplier rows are keyed as item|supplier, so a repeated build adds only the
        // missing pairs.
        for (DynamicObject row : QueryServiceHelper.query(PURLIST_F7, "purlist.id,supplier.id",
                new QFilter[] {new QFilter("project", "=", projectId).and("supplier", "!=", 0L)})) {
            existing.add(row.getLong("purlist.id") + "|" + row.getLong("supplier.id"));
        }
        List<DynamicObject> newRows = new ArrayList<>();
        for (DynamicObject itemRow : itemRows) {
            long itemId = itemRow.getLong("purlist.id") == 0L ? SrmCommonUtil.getPkValue(itemRow)
                    : itemRow.getLong("purlist.id");
            long packageId = itemRow.getLong("package.id");
            for (DynamicObject invite : invites) {
                long supplierId = invite.getLong("supplier.id");
                long invitePackageId = invite.getLong("package.id");
                // Because && binds tighter than ||, an invite tied to another package is skipped
                // before its key is recorded, so a later invite of the same supplier for the
                // matching package can still take the pair. An invite without a package applies to
                // every item. Example: an item in package 5 gets suppliers invited to package 5 or
                // to no package, but not those invited to package 6.
                if (invitePackageId != 0L && invitePackageId != packageId
                        || !existing.add(itemId + "|" + supplierId)) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(PURLIST_F7);
                // The copy gives the row the item's values, including project, parentid and
                // pentitykey; id is not copied.
                copyValues(itemRow, row);
                row.set("purlist", itemId);
                // purlist points to the item, while srcentryid records the exact item row copied;
                // the two differ only for item rows whose purlist is unset.
                row.set("srcentryid", SrmCommonUtil.getPkValue(itemRow));
                row.set("supplier", supplierId);
                row.set("suppliertype", invite.getString("suppliertype").isEmpty() ? "bd_supplier"
                        : invite.getString("suppliertype"));
                row.set("suppliername", invite.getString("supname"));
                row.set("billtype", "2");
                row.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
                newRows.add(row);
            }
        }
        if (!newRows.isEmpty()) {
            SaveServiceHelper.save(newRows.toArray(new DynamicObject[0]));
        }
    }

    /** The project's item rows: purchase-list rows without supplier that are not discarded. */
    private static DynamicObject[] loadItemRows(long projectId) {
        // Rows flagged discarded are left out, so they get no supplier rows and no component
        // lookup.
        return BusinessDataServiceHelper.load(PURLIST_F7, DynamicObjectUtil.getSelectfields(PURLIST_F7, false),
                new QFilter[] {new QFilter("project", "=", projectId).and("supplier", "=", 0L)
                        .and("isdiscarded", "!=", "1")});
    }

    /** The list with its entries, which the operations calling these helpers do not load. */
    private static DynamicObject loadList(DynamicObject purlistObj) {
        return BusinessDataServiceHelper.loadSingle(purlistObj.getPkValue(), PURLIST,
                DynamicObjectUtil.getSelectfields(PURLIST, true));
    }

    /** The project of a purchase list: its project reference, else its parent bill id, else its own id (shared with the project). */
    private static long getProjectId(DynamicObject purlistObj) {
        long projectId = purlistObj.getLong("project.id");
        projectId = projectId != 0L ? projectId : purlistObj.getLong("parentid");
        // Example: a list with no project reference and parentid 88 resolves to 88; with neither
        // set, it resolves to its own id.
        return projectId != 0L ? projectId : SrmCommonUtil.getPkValue(purlistObj);
    }

    /** Copies the plain and reference values of source onto target (not id, seq or entries). */
    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            // Null values pass this check too, so an empty source field overwrites whatever the
            // target held; only entry collections and the excluded names are kept back.
            if (!NO_COPY_FIELDS.contains(name) && !(value instanceof DynamicObjectCollection)) {
                target.set(name, value);
            }
        }
    }
}
