/*
 * Confirms scorer task 1 and checks that istecassess is set on bid-open package 41 but not on 42,
 * and that the task's bizstatus moves to "B".
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class SrcScorerTaskConfirmOpTest extends JobTestBase {
    @Test
    void confirmMarksScoredPackagesAssessed() {
        load("ops/SrcScorerTaskConfirmOp.json");
        assertTrue(Runner.operate("src_scorertask", "confirm", new Object[] {1L}, null).isSuccess());
        assertTrue(stored("src_bidopenpackage", 41L).getBoolean("istecassess"));
        assertFalse(stored("src_bidopenpackage", 42L).getBoolean("istecassess"));
        assertEquals("B", stored("src_scorertask", 1L).getString("bizstatus"));
    }
}
