/*
 * Drives the src_project audit and unaudit operations, and the src_decision audit, over the
 * ops/projectaudit.json fixture, then checks each bill the plug-ins create, change or remove. The
 * first test checks flow rows and extension bills, the second the pushed notices, quote bills and
 * item rows, and the third that unaudit takes the auto-published bills away again. The order of
 * ids in a batch matters, so each test passes them in a deliberate order.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/**
 * The src_project audit plug-ins SrcProjectAuditOp, SrcProjectAutoNoticeAuditOp (also on src_decision) and
 * SrcProjectAutoPublishAuditOp, and the unaudit plug-in SrcProjectAutoPublishUnAuditOp.
 */
class SrcProjectAuditOpTest extends JobTestBase {
    @Test
    void auditSetsUpFlowAndExtensionBills() {
        load("ops/projectaudit.json");
        // project 2 first: its pending sub audit must not hold back project 1's row-1 extension
        assertTrue(Runner.operate("src_project", "audit", new Object[] {2L, 1L}, null).isSuccess());
        DynamicObject project = stored("src_project", 1L);
        assertEquals("C", project.getString("bizstatus"));
        assertEquals(5L, project.getLong("projectcreator"));
        // The second main-flow row and the first sub-flow row of the first main-flow row both end
        // at "B", so the audit moves state at both levels.
        assertEquals("B", project.getDynamicObjectCollection("entrymainflow").get(1).getString("flowbizstatus"));
        assertEquals("B", project.getDynamicObjectCollection("entrymainflow").get(0)
                .getDynamicObjectCollection("entrysubflow").get(0).getString("subflowbizstatus"));
        // The audit also sets projectcreator to 5 and currentnode to 2002.
        assertEquals(2002L, project.getLong("currentnode"));
        // Project 1's comparison extension row moves to "B" and gets template 800, while its
        // decision extension row stays at "A".
        DynamicObject compare = stored("src_compare_ext", 1L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("B", compare.getString("bizstatus"));
        assertEquals(800L, compare.getLong("template"));
        assertEquals("A", stored("src_decision_ext", 1L).getDynamicObjectCollection("entryentity").get(0)
                .getString("bizstatus"));
        // Project 2's comparison extension stays at "A".
        assertEquals("A", stored("src_compare_ext", 2L).getDynamicObjectCollection("entryentity").get(0)
                .getString("bizstatus"));
        // One src_purlistcomptpl row exists after both projects are audited.
        assertEquals(1, Store.rows("src_purlistcomptpl").size());
    }

    @Test
    void auditPushesNoticesAndQuoteBills() {
        load("ops/projectaudit.json");
        // Here project 1 comes first in the batch, the reverse of the first test.
        assertTrue(Runner.operate("src_project", "audit", new Object[] {1L, 2L}, null).isSuccess());
        List<DynamicObject> notices = List.copyOf(Store.rows("src_sourcenotice"));
        // Two projects are audited but one notice is pushed; its parentid is the string "1", and
        // isbidnotice is set on project 1 only.
        assertEquals(1, notices.size());
        assertEquals("1", notices.get(0).getString("parentid"));
        assertEquals("src_publishnotice", notices.get(0).getString("pentitykey"));
        assertTrue(stored("src_project", 1L).getBoolean("isbidnotice"));
        assertFalse(stored("src_project", 2L).getBoolean("isbidnotice"));
        // Quote bills are filtered to project 1 and sorted by supplier, so the comparison with 500
        // and 501 does not depend on store order.
        List<Long> suppliers = Store.rows("tnd_quotebill").stream().filter(b -> b.getLong("project") == 1L)
                .map(b -> b.getLong("supplier")).sorted().collect(Collectors.toList());
        assertEquals(List.of(500L, 501L), suppliers);
        // Three src_purlistf7 rows exist after the audit.
        assertEquals(3, Store.rows("src_purlistf7").size());

        // The decision audit runs after the project audit in the same test; it pushes a
        // src_decisionnotice and sets iswinnotice on decision 5.
        assertTrue(Runner.operate("src_decision", "audit", new Object[] {5L}, null).isSuccess());
        // iterator().next() reads whichever row comes first, so the check holds only while one
        // decision notice is stored.
        assertEquals("src_publishwinnotice", Store.rows("src_decisionnotice").iterator().next().getString("pentitykey"));
        assertTrue(stored("src_decision", 5L).getBoolean("iswinnotice"));
    }

    @Test
    void unauditRemovesAutoPublishedBills() {
        load("ops/projectaudit.json");
        // Only project 1 is audited in this test, yet the unaudit batch holds both 1 and 2 and
        // must still succeed.
        assertTrue(Runner.operate("src_project", "audit", new Object[] {1L}, null).isSuccess());
        assertTrue(Runner.operate("src_project", "unaudit", new Object[] {1L, 2L}, null).isSuccess());
        // Only quote bill 62 is left, and the item rows drop to one.
        assertEquals(1, Store.rows("tnd_quotebill").size());
        assertNotNull(stored("tnd_quotebill", 62L));
        assertEquals(1, Store.rows("src_purlistf7").size());
        // Notify-supplier bill 61 is deleted and cost detail 60 returns to billstatus "A".
        assertNull(stored("pds_noticesupplier", 61L));
        assertEquals("A", stored("src_costdetail", 60L).getString("billstatus"));
        // the notice pushed on audit is found and removed by SrcProjectNoticeUnAuditOp
        assertEquals(0, Store.rows("src_sourcenotice").size());
        // Bill trackers are emptied as well.
        assertEquals(0, Store.rows("botp_billtracker").size());
    }
}
