/*
 * Exercises audit, negopen, unaudit and delete on negotiation bills with openstatus.json, which
 * each test loads for itself. Assertions read the stored quote rows, bills, cost details and
 * projects after each operation, so every expected value depends on the fixture's starting data
 * for those ids. Several calls pass two bills at once, and rows of both are checked after a single
 * call.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

/** SrcNegotiateAuditOp, SrcNegotiateUnAuditOp and SrcNegotiateBillDeleteOp on src_negotiatebill. */
class SrcNegotiateOpTest extends JobTestBase {
    @Test
    void auditReleasesOnlineRoundsAndOpensOfflineBills() {
        load("ops/openstatus.json");
        // Bills 10 and 11 go through one audit call, so rows 101, 102 and 103, bill 11 and project
        // 1 are all checked afterwards.
        assertTrue(Runner.operate("src_negotiatebill", "audit", new Object[] {10L, 11L}, null).isSuccess());
        assertEquals("B", stored("src_purlistf7", 101L).getString("entrystatus"));
        assertEquals("B", stored("src_purlistf7", 102L).getString("entrystatus"));
        assertEquals("C", stored("src_negotiatebill", 11L).getString("bizstatus"));
        assertEquals("1", stored("src_negotiatebill", 11L).getString("isquotebidopen"));
        assertEquals(5, stored("src_purlistf7", 103L).getBigDecimal("price").intValue());
        assertEquals("4", stored("src_project", 1L).getString("openstatus"));
    }

    @Test
    void negopenCopiesQuotedRoundAndRecalculates() {
        load("ops/openstatus.json");
        assertTrue(Runner.operate("src_negotiatebill", "negopen", new Object[] {10L}, null).isSuccess());
        // intValue drops any fraction, so a stored 8.5 would pass these price checks as well.
        assertEquals(8, stored("src_purlistf7", 100L).getBigDecimal("price").intValue());
        assertEquals(8, stored("src_purlistf7", 100L).getBigDecimal("localprice").intValue());
        assertEquals(10, stored("src_purlistf7", 103L).getBigDecimal("price").intValue());
        assertEquals("B", stored("src_negotiatebill", 10L).getString("billstatus"));
        assertEquals("B", stored("src_negotiatebill", 10L).getString("bizstatus"));
    }

    @Test
    void unauditWithdrawsRoundAndResetsStatus() {
        load("ops/openstatus.json");
        assertTrue(Runner.operate("src_negotiatebill", "unaudit", new Object[] {10L}, null).isSuccess());
        // Unaudit leaves row 101's entrystatus empty, undoing the B that audit sets in the first
        // test.
        assertEquals("", stored("src_purlistf7", 101L).getString("entrystatus"));
        assertEquals("A", stored("src_negotiatebill", 10L).getString("bizstatus"));
        assertEquals("0", stored("src_negotiatebill", 10L).getString("isquotebidopen"));
    }

    @Test
    void deleteRemovesCostDetailsOnlyWhereEnabled() {
        load("ops/openstatus.json");
        // Bills 10 and 12 are deleted together. Only cost detail 200 disappears, 201 and 202
        // remain, and project 2's openstatus ends at 1.
        assertTrue(Runner.operate("src_negotiatebill", "delete", new Object[] {10L, 12L}, null).isSuccess());
        assertNull(stored("src_costdetail", 200L));
        assertNotNull(stored("src_costdetail", 201L));
        assertNotNull(stored("src_costdetail", 202L));
        assertEquals("1", stored("src_project", 2L).getString("openstatus"));
    }
}
