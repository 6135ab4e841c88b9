/*
 * Audits and unaudits procurement-list bills and submits projects over the ops/SrcPurList.json
 * fixture. It checks the item rows in src_purlistf7, supplier invitations, bid packages, entry
 * statuses and the printed source state. Row lookups go through QueryServiceHelper with a single
 * equality filter.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Runner;

/** SrcPurListAuditOp, SrcPurListUnAuditOp and the submit of a project (SrcProjectOp, SrcProjectPurlistAuditOp). */
class SrcPurListAuditOpTest extends JobTestBase {
    /**
     * Queries the entity for rows whose field equals the value, selecting id, project and
     * supplier; the list keeps the order the query returns.
     */
    private static List<DynamicObject> rows(String entity, String field, Object value) {
        return QueryServiceHelper.query(entity, "id,project,supplier", new QFilter[] {new QFilter(field, "=", value)});
    }

    @Test
    void auditWritesItemRowsAndInvitesListSuppliers() {
        load("ops/SrcPurList.json");
        assertTrue(Runner.operate("src_purlist", "audit", new Object[] {1L, 2L}, null).isSuccess());
        // Two item rows exist for project 1 and one for project 2; row 111 carries qty 5, compared
        // with compareTo so scale is ignored.
        assertEquals(2, rows("src_purlistf7", "project", 1L).size());
        assertEquals(0, new java.math.BigDecimal("5").compareTo(stored("src_purlistf7", 111L).getBigDecimal("qty")));
        assertEquals(1, rows("src_purlistf7", "project", 2L).size());
        // Invitations are looked up by billid: list 1 invites two suppliers, the second being 91,
        // and list 2 invites none.
        List<DynamicObject> invites = rows("src_supplierinvite", "billid", 1L);
        assertEquals(2, invites.size());
        assertEquals(91L, invites.get(1).getLong("supplier"));
        assertEquals(0, rows("src_supplierinvite", "billid", 2L).size());
    }

    @Test
    void unauditDeletesItemRowsAndQuickPurchaseBids() {
        load("ops/SrcPurList.json");
        // Unaudit of lists 3 and 4 deletes item rows 131, 132 and 141 and package 81, but row 142
        // survives.
        assertTrue(Runner.operate("src_purlist", "unaudit", new Object[] {3L, 4L}, null).isSuccess());
        assertNull(stored("src_purlistf7", 131L));
        assertNull(stored("src_purlistf7", 132L));
        assertNull(stored("src_purlistf7", 141L));
        assertNotNull(stored("src_purlistf7", 142L));
        assertNull(stored("src_packagef7", 81L));
    }

    @Test
    void auditAndUnauditSaveTheEntriesStatus() {
        load("ops/SrcPurList.json");
        assertTrue(Runner.operate("src_purlist", "audit", new Object[] {1L}, null).isSuccess());
        // The first entry of list 1 is "B" after audit, and the first entry of list 3 is "A" after
        // unaudit.
        assertEquals("B", stored("src_purlist", 1L).getDynamicObjectCollection("entryentity").get(0)
                .getString("entrystatus"));
        assertTrue(Runner.operate("src_purlist", "unaudit", new Object[] {3L}, null).isSuccess());
        assertEquals("A", stored("src_purlist", 3L).getDynamicObjectCollection("entryentity").get(0)
                .getString("entrystatus"));
    }

    @Test
    void projectSubmitPrintsStatesCreatesExtBillsAndAuditsPlan() {
        load("ops/SrcPurList.json");
        assertTrue(Runner.operate("src_project", "submit", new Object[] {5L}, null).isSuccess());
        // sourcestateprint joins the state names with a comma.
        assertEquals("未寻源,已寻源", stored("src_project", 5L).getString("sourcestateprint"));
        // Submit of project 5 sets the first src_extA entry row to "B", leaves a src_extB bill
        // under the same id and moves plan 5 to billstatus "C".
        assertEquals("B", stored("src_extA", 5L).getDynamicObjectCollection("entryentity").get(0).getString("bizstatus"));
        assertNotNull(stored("src_extB", 5L));
        assertEquals("C", stored("src_purlist", 5L).getString("billstatus"));
    }

    @Test
    void projectSubmitPrintsStatesPastABillWithoutSource() {
        load("ops/SrcPurList.json");
        // Bill 6 comes first in the batch; project 5 must still get the same printed states, so
        // the bill without a source in front does not stop the batch.
        assertTrue(Runner.operate("src_project", "submit", new Object[] {6L, 5L}, null).isSuccess());
        assertEquals("未寻源,已寻源", stored("src_project", 5L).getString("sourcestateprint"));
    }
}
