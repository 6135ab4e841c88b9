/*
 * Runs the audit and unaudit operations of src_paymanage against the ops/paymanage.json fixture
 * and checks the src_payment rows they add and remove and the refusals they raise. Each test
 * reloads the fixture, so every count starts from the same data.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** SrcPayManageAuditOp and SrcPayManageUnAuditOp on src_paymanage (id = project id). */
class SrcPayManageOpTest extends JobTestBase {
    @Test
    void auditCreatesPaymentsAndUnauditDeletesThem() {
        load("ops/paymanage.json");
        assertTrue(Runner.operate("src_paymanage", "audit", new Object[] {1L}, null).isSuccess());
        // Only payments of project 1 are counted, so rows the fixture holds for other projects do
        // not change the expected two.
        assertEquals(2, Store.rows("src_payment").stream().filter(p -> p.getLong("project") == 1L).count());

        assertTrue(Runner.operate("src_paymanage", "unaudit", new Object[] {1L}, null).isSuccess());
        // The whole table is counted here: after unaudit exactly one src_payment row is left.
        assertEquals(1, Store.rows("src_payment").size());
    }

    @Test
    void endedProjectOrSubmittedFeesRefuse() {
        load("ops/paymanage.json");
        OperationResult ended = Runner.operate("src_paymanage", "audit", new Object[] {2L}, null);
        assertFalse(ended.isSuccess());
        assertEquals("该寻源项目已完成，不允许进行审核。", ended.getMessage());

        OperationResult paid = Runner.operate("src_paymanage", "unaudit", new Object[] {3L}, null);
        assertEquals("收费明细：已提交/已确认/已退还/已结余，不允许反审核。", paid.getMessage());
        // The refused unaudit leaves bill 3 with billstatus "C".
        assertEquals("C", stored("src_paymanage", 3L).getString("billstatus"));
    }
}
