/*
 * Audits and then unaudits two archive bills in one batch, checking the openstatus each audit
 * writes to its project and the fields the unaudit resets on the archive bill.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

/** SrcPlaceonfileAuditOp and SrcPlaceonfileUnAuditOp on the archive bill src_placeonfile (id = project id). */
class SrcPlaceonfileOpTest extends JobTestBase {
    @Test
    void auditAndUnauditRecalculateOpenStatus() {
        load("ops/openstatus.json");
        assertTrue(Runner.operate("src_placeonfile", "audit", new Object[] {1L, 2L}, null).isSuccess());
        // The same batch yields "4" for project 1 and "1" for project 2, so the status is worked
        // out per project, not set to one fixed value.
        assertEquals("4", stored("src_project", 1L).getString("openstatus"));
        assertEquals("1", stored("src_project", 2L).getString("openstatus"));

        assertTrue(Runner.operate("src_placeonfile", "unaudit", new Object[] {1L, 2L}, null).isSuccess());
        // Only bill 2 is read back after unaudit: its bizstatus returns to "B" and isarchived to
        // false.
        assertEquals("B", stored("src_placeonfile", 2L).getString("bizstatus"));
        assertFalse(stored("src_placeonfile", 2L).getBoolean("isarchived"));
    }
}
