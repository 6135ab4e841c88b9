/*
 * Runs the full decision submit rather than only its validators, so both the returned messages and
 * the stored bill status are checked. Decisions 101 to 103 come from example.json.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

class SrcListComNetSubValidatorTest extends JobTestBase {
    @Test
    void submitNeedsAWinningRow() {
        load("example.json");
        OperationResult refused = Runner.operate("src_decision", "submit", new Object[] {102L}, null);
        assertEquals("至少有一个中标供应商。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        // A refused bill stays at A. A passing bill moves to B.
        assertEquals("A", stored("src_decision", 102L).getString("billstatus"));

        OperationResult passed = Runner.operate("src_decision", "submit", new Object[] {101L}, null);
        assertTrue(passed.isSuccess());
        assertEquals("B", stored("src_decision", 101L).getString("billstatus"));
    }

    @Test
    void submitChecksEveryBillOfTheBatch() {
        load("example.json");
        OperationResult refused = Runner.operate("src_decision", "submit", new Object[] {102L, 103L}, null);
        // Two messages come back for the pair and 103 also stays at A, so both bills were checked.
        assertEquals(2, refused.getAllErrorOrValidateInfo().size());
        assertEquals("A", stored("src_decision", 103L).getString("billstatus"));
    }
}
