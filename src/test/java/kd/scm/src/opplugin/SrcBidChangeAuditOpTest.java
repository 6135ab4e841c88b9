/*
 * Checks that auditing a bid-change bill writes its new value into the project's bid-time row and
 * logs the change, and that a change naming no project is refused with a message while its
 * billstatus stays empty.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Runner;

class SrcBidChangeAuditOpTest extends JobTestBase {
    @BeforeEach
    void setUp() {
        load("ops/SrcBidChangeAuditOp.json");
    }

    @Test
    void auditAppliesTheChangeToTheProjectAndLogsIt() {
        assertTrue(Runner.operate("src_bidchange", "audit", new Object[] {900L}, null).isSuccess());
        assertEquals("2025-03-01 10:00:00", stored("src_bidtime", 971L).getString("quotedeadline"));
        DynamicObjectCollection log = stored("src_bidchange", 900L).getDynamicObjectCollection("logentry");
        assertEquals(1, log.size());
        // One log row per changed field: entity.field, then the old value and the new value.
        assertEquals("src_bidtime.quotedeadline：由“2025-02-01 10:00:00”变更为“2025-03-01 10:00:00”。",
                log.get(0).getString("chgcontent"));
    }

    @Test
    void aChangeWithoutProjectIsRefused() {
        assertEquals("变更单未指定寻源项目，或寻源项目不存在。",
                Runner.operate("src_bidchange", "audit", new Object[] {901L}, null).getMessage());
        // The refused bill's billstatus is still empty, so the audit left it unchanged.
        assertEquals("", stored("src_bidchange", 901L).getString("billstatus"));
    }
}
