/*
 * Unaudits projects and a decision over the ops/SrcProjectNoticeUnAuditOp.json fixture and checks
 * that source notices, decision notices and bill trackers are deleted and the notice flags
 * cleared. The tests differ in what each batch holds: projects 1 and 2, projects 1 and 3, or
 * decision 5 alone.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class SrcProjectNoticeUnAuditOpTest extends JobTestBase {
    @Test
    void unauditDeletesNoticeAndTrackerAndClearsFlags() {
        load("ops/SrcProjectNoticeUnAuditOp.json");
        assertTrue(Runner.operate("src_project", "unaudit", new Object[] {1L, 2L}, null).isSuccess());
        assertNull(stored("src_sourcenotice", 501L));
        // Notice 503 and tracker 602 survive, so only some notices and trackers are removed.
        assertNotNull(stored("src_sourcenotice", 503L));
        assertNull(stored("botp_billtracker", 601L));
        assertNotNull(stored("botp_billtracker", 602L));
        // Project 1 loses both isbidnotice and isendnotice, and project 2 loses isbidnotice.
        assertFalse(stored("src_project", 1L).getBoolean("isbidnotice"));
        assertFalse(stored("src_project", 1L).getBoolean("isendnotice"));
        assertFalse(stored("src_project", 2L).getBoolean("isbidnotice"));

        // The decision unaudit runs after the project unaudit; it clears iswinnotice on decision 5
        // and deletes tracker 603.
        assertTrue(Runner.operate("src_decision", "unaudit", new Object[] {5L}, null).isSuccess());
        assertFalse(stored("src_decision", 5L).getBoolean("iswinnotice"));
        assertNull(stored("botp_billtracker", 603L));
    }

    @Test
    void unauditOfABatchDeletesEachBillsTracker() {
        load("ops/SrcProjectNoticeUnAuditOp.json");
        // Projects 1 and 3 share one batch, and both trackers 601 and 604 must be gone, not only
        // the first bill's.
        assertTrue(Runner.operate("src_project", "unaudit", new Object[] {1L, 3L}, null).isSuccess());
        assertNull(stored("botp_billtracker", 601L));
        assertNull(stored("botp_billtracker", 604L));
    }

    @Test
    void decisionUnauditDeletesTheDecisionNotice() {
        load("ops/SrcProjectNoticeUnAuditOp.json");
        assertTrue(Runner.operate("src_decision", "unaudit", new Object[] {5L}, null).isSuccess());
        // On its own the decision unaudit deletes decision notice 502.
        assertNull(stored("src_decisionnotice", 502L));
    }
}
