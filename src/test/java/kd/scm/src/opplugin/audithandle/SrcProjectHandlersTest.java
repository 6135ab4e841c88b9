/*
 * Drives the sourcing project operations through Runner.operate and then reads the stored rows
 * back with stored and Store.rows to see what each handler changed. The fixture is loaded again
 * before each test. Within a test, operations run in order on the same stored data. The audit test
 * depends on this: its second audit is checked against the row count that the first audit left.
 * The suppliers helper reads supplier ids and drops the zeros, so rows that have no supplier are
 * not counted.
 */
package kd.scm.src.opplugin.audithandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.src.opplugin.JobTestBase;

/**
 * Project handlers: audit (temp suppliers, bid-open control details, quick purchase list), unaudit (control
 * details deleted), save (submit/audit + auto publish), delete (demand rows freed), payment audit (fees
 * confirmed), decision unaudit (notify bill follows).
 */
class SrcProjectHandlersTest extends JobTestBase {
    @BeforeEach
    void fixture() {
        // Every test reads the ids that this fixture defines: projects 1 and 2, invites 71 to 73,
        // and suppliers 90 and 91.
        load("audithandle/SrcProjectHandlers.json");
    }

    /**
     * Collects supplier_id from every stored row of the entity in Store order and skips 0 ids.
     * Order matters wherever the result is compared with List.of.
     */
    private static List<Long> suppliers(String entity) {
        return Store.rows(entity).stream().map(r -> r.getLong("supplier_id")).filter(id -> id != 0L)
                .collect(Collectors.toList());
    }

    @Test
    void auditGivesTempSuppliersControlDetailsAndQuickListRows() {
        assertTrue(Runner.operate("src_project", "audit", new Object[] {1L}, null).isSuccess());
        // Takes the first stored temp supplier. Invite 71 must point at it and must be typed as a
        // temp supplier.
        long tmp = Store.rows("src_supplier_tmp").iterator().next().getLong("id");
        assertEquals(tmp, stored("src_supplierinvite", 71L).getLong("supplier_id"));
        assertEquals("src_supplier_tmp", stored("src_supplierinvite", 71L).getString("suppliertype"));
        // Invite 72 keeps supplier 0, so not every invite row is given a temp supplier.
        assertEquals(0L, stored("src_supplierinvite", 72L).getLong("supplier_id"));
        // One encrypt detail row after auditing project 1. The count is checked again after
        // project 2 to show that nothing was added.
        assertEquals(1, Store.rows("pds_encryptdetail").size());
        // The order is compared: the temp supplier sits between suppliers 90 and 91 in the control
        // details.
        assertEquals(List.of(90L, tmp, 91L), suppliers("pds_supencryptdetail"));
        assertEquals("4", stored("src_decision", 1L).getString("openstatus"));
        // Compared as sets, so only which suppliers have quick-list rows is checked, not their
        // order or any duplicates.
        assertEquals(Set.of(90L, tmp, 91L), Set.copyOf(suppliers("src_purlistf7")));

        // direct purchase, no bid-open control: nothing
        Runner.operate("src_project", "audit", new Object[] {2L}, null);
        // Project 2's decision keeps openstatus 1, while project 1's decision moved to 4.
        assertEquals("1", stored("src_decision", 2L).getString("openstatus"));
        assertEquals(1, Store.rows("pds_encryptdetail").size());
    }

    @Test
    void unauditDeletesControlDetailsOnlyUnderBidOpenControl() {
        // Project 2 runs first and both bid-open detail rows remain. Project 1 then removes 74 and
        // keeps 75.
        Runner.operate("src_project", "unaudit", new Object[] {2L}, null);
        assertEquals(2, Store.rows("pds_bidopendetail").size());
        Runner.operate("src_project", "unaudit", new Object[] {1L}, null);
        assertNull(stored("pds_bidopendetail", 74L));
        assertEquals(75L, stored("pds_bidopendetail", 75L).getLong("id"));
    }

    @Test
    void saveSubmitsAuditsAndPublishesQuoteBills() {
        // A successful save of project 1 also moves its purchase list to C, which means it was
        // both submitted and audited.
        assertTrue(Runner.operate("src_project", "save", new Object[] {1L}, null).isSuccess());
        assertEquals("C", stored("src_purlist", 1L).getString("billstatus"));
        // Quote bills are published for suppliers 90 and 91 only, in that order.
        assertEquals(List.of(90L, 91L), suppliers("tnd_quotebill"));
    }

    @Test
    void saveWithTaskConfigRunsItsActionThroughTheTransactionService() {
        // The task config is saved before the operation, so the save can find it by number and
        // load the named action class.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("src_taskconfig");
        config.set("number", "srcprojectaudit");
        config.set("actionclass", "kd.scm.src.opplugin.action.SrcProjectAutoAuditPurlistAction");
        SaveServiceHelper.save(new DynamicObject[] {config});
        assertTrue(Runner.operate("src_project", "save", new Object[] {1L}, null).isSuccess());
        assertEquals("C", stored("src_purlist", 1L).getString("billstatus"));
        // With the config present the purchase list still reaches C. A task row is stored with
        // status B, and no quote bill is published, unlike the plain save test.
        assertEquals("B", Store.rows("src_task").iterator().next().getString("status"));
        assertTrue(Store.rows("tnd_quotebill").isEmpty());
    }

    @Test
    void deleteFreesDemandRowsAndProjectDetailRows() {
        // Deleting project 1 clears the project reference on demand rows 100 and 101.
        Runner.operate("src_project", "delete", new Object[] {1L}, null);
        for (long id : new long[] {100L, 101L}) {
            assertNull(stored("src_demandf7two", id).get("project"));
        }
        DynamicObject freed = stored("src_detail", 112L);
        assertEquals("A", freed.getString("demandstatus"));
        // Detail 112 goes back to status A and its demandqty is cleared. Detail 113 keeps B, so
        // only some detail rows are freed.
        assertNull(freed.get("demandqty"));
        assertEquals("B", stored("src_detail", 113L).getString("demandstatus"));
    }

    @Test
    void paymentAuditConfirmsTheSuppliersFees() {
        // Auditing payment 80 is checked through stored src_payment rows 81 and 82. Row 81 becomes
        // C with confirmuser 9, and row 82 stays at B.
        Runner.operate("src_payment", "audit", new Object[] {80L}, null);
        assertEquals("C", stored("src_payment", 81L).getString("entrystatus"));
        assertEquals(9L, stored("src_payment", 81L).getLong("confirmuser"));
        assertEquals("B", stored("src_payment", 82L).getString("entrystatus"));
    }

    @Test
    void decisionUnauditUnauditsItsNotifyBill() {
        // Unauditing decision 2 succeeds but leaves notify bill 3 at C. Only unauditing decision 1
        // moves that bill back to A.
        assertTrue(Runner.operate("src_decision", "unaudit", new Object[] {2L}, null).isSuccess());
        assertEquals("C", stored("pds_noticesupplier", 3L).getString("billstatus"));
        Runner.operate("src_decision", "unaudit", new Object[] {1L}, null);
        assertEquals("A", stored("pds_noticesupplier", 3L).getString("billstatus"));
    }

    @Test
    void auditBuildsQuickListRowsForInvitedSuppliersOnly() {
        DynamicObject invite = stored("src_supplierinvite", 73L);
        invite.set("isinvite", false);
        // Invite 73 is saved as not invited before the audit. Its supplier 91 then gets no
        // quick-list row.
        Store.save(invite);
        assertTrue(Runner.operate("src_project", "audit", new Object[] {1L}, null).isSuccess());
        assertFalse(suppliers("src_purlistf7").contains(91L));
    }
}
