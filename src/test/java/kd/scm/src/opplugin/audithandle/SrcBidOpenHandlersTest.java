package kd.scm.src.opplugin.audithandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.src.opplugin.JobTestBase;

/** SrcAutoBidOpenHandler (project audit/unaudit) and SrcBidOpenApplyAudit (bid-open application audit). */
class SrcBidOpenHandlersTest extends JobTestBase {
    @BeforeEach
    void fixture() {
        load("audithandle/SrcBidOpenHandlers.json");
    }

    @Test
    void autoOpenOnAuditAndResetOnUnaudit() {
        Runner.extplugin("src_project_audit", "src_project", "audit", 11L);
        assertEquals("0", stored("src_bidopenpackage", 30L).getString("istecopen"));

        Runner.extplugin("src_project_audit", "src_project", "audit", 10L);
        for (long id : new long[] {30L, 31L}) {
            assertEquals("1", stored("src_bidopenpackage", id).getString("istecassess"));
            assertEquals("1", stored("src_bidopenpackage", id).getString("isbizopen"));
        }
        assertEquals("4", stored("src_project", 10L).getString("openstatus"));
        assertEquals(1, Store.rows("src_scoretask").size());
        assertEquals(90L, Store.rows("src_scoretask").iterator().next().getLong("supplier.id"));

        Runner.extplugin("src_project_unaudit", "src_project", "unaudit", 10L);
        assertEquals("0", stored("src_bidopenpackage", 31L).getString("istecopen"));
        assertEquals("1", stored("src_project", 10L).getString("openstatus"));
        assertTrue(Store.rows("src_scoretask").isEmpty());
        assertTrue(Store.rows("src_scoreanalyse").isEmpty());
    }

    @Test
    void applyAuditOpensByOpenTypeAndPassesTheRefusalBack() {
        ExtPluginContext opened = Runner.extplugin("src_bidopenapply_audit", "src_bidopenapply", "audit", 12L);
        assertTrue(opened.isSucced());
        assertEquals("1", stored("src_bidopenpackage", 31L).getString("isbizopen"));
        assertEquals("4", stored("src_project", 10L).getString("openstatus"));

        ExtPluginContext refused = Runner.extplugin("src_bidopenapply_audit", "src_bidopenapply", "audit", 13L);
        assertFalse(refused.isSucced());
        assertEquals("没有可开标的包件。", refused.getMessage());
    }
}
