/*
 * Checks the add-supplier confirm operation and the project audit and unaudit paths against
 * SrcAddSupplierOp.json, which is reloaded before every test. Results are read back from the
 * store. suppliers lists the supplier ids of an entity's rows, and purlistRows lists the
 * purchase-list references a supplier received across all list components. Expected lists are
 * compared in order, so they depend on the order in which Store.rows returns rows.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.pds.common.util.SupplierUtil;

/** SrcAddSupplierOp (confirm) and SrcAutoAddSupplierOp (project audit / unaudit). */
class SrcAddSupplierOpTest extends JobTestBase {
    @BeforeEach
    void setUp() {
        load("ops/SrcAddSupplierOp.json");
    }

    private static List<Long> suppliers(String entity) {
        List<Long> ids = new ArrayList<>();
        Store.rows(entity).forEach(row -> ids.add(row.getLong("supplier_id")));
        return ids;
    }

    /** The purchase-list rows made for a supplier: "purlist id" per row of the list component. */
    private static List<Long> purlistRows(long supplierId) {
        List<Long> items = new ArrayList<>();
        for (DynamicObject comp : Store.rows("src_purlist_stand")) {
            // Each matching entry adds its purlist_id, so a duplicated entry shows up twice;
            // confirmAgainAddsNoListRowTwice depends on that.
            comp.getDynamicObjectCollection("entryentity").stream().filter(r -> r.getLong("supplier_id") == supplierId)
                    .forEach(r -> items.add(r.getLong("purlist_id")));
        }
        return items;
    }

    @Test
    void confirmAddsTheNewSupplierOnly() {
        assertTrue(Runner.operate("src_addsupplier", "confirm", new Object[] {650L}, null).isSuccess());
        // 903 is the only supplier whose rows are new: 901 was present among tender and invite
        // rows and 904 among invite rows. 903 gets list rows for 610 and 612, and 901 gets none.
        assertEquals(List.of(901L, 903L), suppliers("src_bidopensupplier"));
        assertEquals(List.of(903L), suppliers("src_enrollsupplier"));
        assertEquals(List.of(901L, 904L, 903L), suppliers("src_supplierinvite"));
        assertEquals(List.of(610L, 612L), purlistRows(903L));
        assertEquals(List.of(), purlistRows(901L));
    }

    @Test
    void confirmAppendsToTheBillsStoredListRows() {
        assertTrue(Runner.operate("src_addsupplier", "confirm", new Object[] {650L}, null).isSuccess());
        // Three entries on stored component 660 show that the new rows landed in the saved
        // collection itself.
        assertEquals(3, stored("src_purlist_stand", 660L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void confirmAgainAddsNoListRowTwice() {
        // A second confirm on the same bill must not add anything: 903 still has 610 and 612
        // exactly once each.
        assertTrue(Runner.operate("src_addsupplier", "confirm", new Object[] {650L}, null).isSuccess());
        assertTrue(Runner.operate("src_addsupplier", "confirm", new Object[] {650L}, null).isSuccess());
        assertEquals(List.of(610L, 612L), purlistRows(903L));
    }

    @Test
    void confirmInvitesTheAddedSupplier() {
        assertTrue(Runner.operate("src_addsupplier", "confirm", new Object[] {650L}, null).isSuccess());
        // Uses SupplierUtil.getValidInviteSupplierFilter for project 600 and package 0, narrowed
        // to supplier 903, so the new invite row must meet that filter's conditions, not merely
        // exist.
        assertTrue(QueryServiceHelper.exists("src_supplierinvite",
                SupplierUtil.getValidInviteSupplierFilter(600L, 0L).and("supplier", "=", 903L).toArray()));
    }

    @Test
    void projectAuditAddsTheInvitedSuppliersAndUnauditDropsTheirRows() {
        assertTrue(Runner.operate("src_project", "audit", new Object[] {600L}, null).isSuccess());
        // Audit adds 904 from the invite rows next to the existing 901 and gives it list rows 610
        // and 612.
        assertEquals(List.of(901L, 904L), suppliers("src_bidopensupplier"));
        assertEquals(List.of(610L, 612L), purlistRows(904L));

        assertTrue(Runner.operate("src_project", "unaudit", new Object[] {600L}, null).isSuccess());
        // After unaudit, list row 611 is gone while 610 is still stored under its own id.
        assertNull(stored("src_purlistf7", 611L));
        assertEquals(610L, stored("src_purlistf7", 610L).getLong("id"));
    }
}
