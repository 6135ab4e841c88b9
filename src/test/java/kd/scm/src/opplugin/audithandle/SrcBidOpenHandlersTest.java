/*
 * Runs project audit and unaudit and bid-open application audit over
 * audithandle/SrcBidOpenHandlers.json and checks the open flags on bid-open packages, the
 * project's openstatus, and the score tasks and analyses. Some operate results are ignored and
 * only the stored data is checked.
 */
package kd.scm.src.opplugin.audithandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.src.opplugin.JobTestBase;

/** SrcAutoBidOpenHandler (project audit/unaudit) and SrcBidOpenApplyAudit (bid-open application audit). */
class SrcBidOpenHandlersTest extends JobTestBase {
    @BeforeEach
    void fixture() {
        load("audithandle/SrcBidOpenHandlers.json");
    }

    @Test
    void autoOpenOnAuditAndResetOnUnaudit() {
        // Auditing project 11 leaves package 30 technically unopened; auditing project 10 next is
        // what opens it.
        Runner.operate("src_project", "audit", new Object[] {11L}, null);
        assertEquals("0", stored("src_bidopenpackage", 30L).getString("istecopen"));

        Runner.operate("src_project", "audit", new Object[] {10L}, null);
        // Both packages 30 and 31 are assessed and opened for business, project 10's openstatus
        // becomes "4" and one score task is made, for supplier 90.
        for (long id : new long[] {30L, 31L}) {
            assertEquals("1", stored("src_bidopenpackage", id).getString("istecassess"));
            assertEquals("1", stored("src_bidopenpackage", id).getString("isbizopen"));
        }
        assertEquals("4", stored("src_project", 10L).getString("openstatus"));
        assertEquals(1, Store.rows("src_scoretask").size());
        assertEquals(90L, Store.rows("src_scoretask").iterator().next().getLong("supplier.id"));

        // Unaudit sets package 31's istecopen back to "0", returns openstatus to "1" and removes
        // every score task and score analysis.
        Runner.operate("src_project", "unaudit", new Object[] {10L}, null);
        assertEquals("0", stored("src_bidopenpackage", 31L).getString("istecopen"));
        assertEquals("1", stored("src_project", 10L).getString("openstatus"));
        assertTrue(Store.rows("src_scoretask").isEmpty());
        assertTrue(Store.rows("src_scoreanalyse").isEmpty());
    }

    @Test
    void applyAuditOpensByOpenTypeWherePackagesAre() {
        // Application 12 opens package 31 for business and moves project 10 to "4".
        assertTrue(Runner.operate("src_bidopenapply", "audit", new Object[] {12L}, null).isSuccess());
        assertEquals("1", stored("src_bidopenpackage", 31L).getString("isbizopen"));
        assertEquals("4", stored("src_project", 10L).getString("openstatus"));

        // no package to open: nothing opened
        Runner.operate("src_bidopenapply", "audit", new Object[] {13L}, null);
        // Project 11 keeps openstatus "1".
        assertEquals("1", stored("src_project", 11L).getString("openstatus"));
    }

    @Test
    void applyAuditRefusedFailsTheOperation() {
        // Application 14 is refused with this exact message, its billstatus does not become "C"
        // and package 30 stays closed for business.
        OperationResult result = Runner.operate("src_bidopenapply", "audit", new Object[] {14L}, null);
        assertFalse(result.isSuccess());
        assertEquals("开标方式为先开技术标后开商务标，请先开技术标。", result.getMessage());
        assertNotEquals("C", stored("src_bidopenapply", 14L).getString("billstatus"));
        assertEquals("0", stored("src_bidopenpackage", 30L).getString("isbizopen"));
    }
}
