/*
 * Covers the decision calculate, audit and unaudit operations and the comparison recalculate
 * against SrcDecisionOps.json, which is loaded before each test. BILL is the decision id 500 that
 * the decision tests run on. Tests read the stored rows after each operation: quote rows,
 * assessment rows keyed by supplier, the decision, contract, payment and project bills, and the
 * log entities. One test changes a fixture task between two calls to follow the save-triggered
 * path through its wait and its later run.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** SrcDecisionCalculateOp, SrcDecisionAuditOp, SrcDecisionUnAuditOp, SrcCompareCalculateOp. */
class SrcDecisionOpsTest extends JobTestBase {
    private static final Object[] BILL = {500L};

    @BeforeEach
    void setUp() {
        load("ops/SrcDecisionOps.json");
    }

    private static void assertAmount(String expected, DynamicObject obj, String field) {
        // compareTo ignores scale, so an expected 90 matches a stored 90.00. The field name
        // doubles as the failure message.
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)), field);
    }

    @Test
    void calculateRanksTheQuotesAndStoresTotals() {
        assertTrue(Runner.operate("src_decision", "calculate", BILL, null).isSuccess());
        DynamicObject cheaper = stored("src_purlistf7", 512L);
        assertEquals(1, cheaper.getInt("rank"));
        assertEquals("1", cheaper.getString("result"));
        assertEquals(2, stored("src_purlistf7", 511L).getInt("rank"));
        assertEquals("3", stored("src_purlistf7", 511L).getString("result"));
        Map<Long, DynamicObject> assess = new HashMap<>();
        // Assessment rows are keyed by supplier, so the checks do not depend on row order. 91.67
        // is 110/120 × 100 rounded to two places, where 110 is the decision's tax total and 120 is
        // supplier 901's.
        Store.rows("src_bidassess_biz").forEach(row -> assess.put(row.getLong("supplier_id"), row));
        assertEquals(1, assess.get(902L).getInt("rank"));
        assertAmount("120", assess.get(901L), "sumtaxamount");
        assertAmount("91.67", assess.get(901L), "pricescore");
        assertAmount("90", stored("src_decision", 500L), "sumamount");
        assertAmount("110", stored("src_decision", 500L), "sumtaxamount");
    }

    @Test
    void priceRatioLeavesOutTheSuppliersRankingLeavesOut() {
        // A saved assessment for 902 with result 4 is the only difference from the plain calculate
        // test. With it in place, 901's price score becomes 100 instead of 91.67.
        DynamicObject notRecommended = BusinessDataServiceHelper.newDynamicObject("src_bidassess_biz");
        notRecommended.set("billid", 500L);
        notRecommended.set("supplier", 902L);
        notRecommended.set("result", "4");
        Store.save(notRecommended);
        assertTrue(Runner.operate("src_decision", "calculate", BILL, null).isSuccess());
        DynamicObject assess = Store.rows("src_bidassess_biz").stream()
                .filter(row -> row.getLong("supplier_id") == 901L).findFirst().get();
        assertAmount("100", assess, "pricescore");
    }

    @Test
    void saveTriggeredCalculateWaitsForTheRunningTaskThenRunsTheCalculateTask() {
        OperateOption option = OperateOption.create();
        // The iscalcutebysave variable sends the calculate down the save-triggered path.
        option.setVariableValue("iscalcutebysave", "1");
        OperationResult result = Runner.operate("src_decision", "calculate", BILL, option);
        // While task 562 is not in status B, the call is refused with this message and no rank is
        // written: quote 512 stays at 0.
        assertEquals("存在未执行完成的综合计算任务，请稍候。", result.getMessage());
        assertEquals(0, stored("src_purlistf7", 512L).getInt("rank"));

        DynamicObject task = stored("src_task", 562L);
        // Setting task 562 to B and saving it lets the same call succeed and rank 512 first.
        task.set("status", "B");
        Store.save(task);
        assertTrue(Runner.operate("src_decision", "calculate", BILL, option).isSuccess());
        assertEquals(1, stored("src_purlistf7", 512L).getInt("rank"));
    }

    @Test
    void auditFillsTheContractAndReturnsTheLosersFee() {
        assertTrue(Runner.operate("src_decision", "audit", BILL, null).isSuccess());
        assertEquals("1", stored("src_decision", 500L).getString("isneedinvite2"));
        DynamicObject entry = stored("src_contract", 500L).getDynamicObjectCollection("entryentity").get(0);
        // The contract's first entry takes supplier 901 and a tax amount of 120, the same total
        // that 901's assessment row holds in the calculate test.
        assertEquals(901L, entry.getLong("supplier_id"));
        assertAmount("120", entry, "taxamount");
        assertEquals("D", stored("src_payment", 542L).getString("entrystatus"));
        assertEquals("1", stored("src_payment", 541L).getString("result"));
        assertEquals("4", stored("src_project", 500L).getString("openstatus"));
        // The audit must write no src_defaultvaluelog rows.
        assertTrue(Store.rows("src_defaultvaluelog").isEmpty());
    }

    @Test
    void unauditClearsTheFlagsAndTheContractEntries() {
        assertTrue(Runner.operate("src_decision", "unaudit", BILL, null).isSuccess());
        // Reading with get checks that the stored value itself is null.
        assertNull(stored("src_decision", 500L).get("isneedinvite"));
        assertTrue(stored("src_contract", 500L).getDynamicObjectCollection("entryentity").isEmpty());
        // openstatus is 4 after unaudit, the same value the audit test expects.
        assertEquals("4", stored("src_project", 500L).getString("openstatus"));
    }

    @Test
    void compareRecalculateTotalsAndLogsAProjectWithoutQuotes() {
        // Two comparisons go through one call. 500 is recalculated, while 501 fails, which makes
        // the whole result unsuccessful and writes an operation-log row for 501.
        OperationResult result = Runner.operate("src_compare", "recalculate", new Object[] {500L, 501L}, null);
        assertFalse(result.isSuccess());
        assertAmount("120", stored("src_compare", 500L), "sumtaxamount");
        // iterator().next() takes the first log row, so the row written for 501 must be the first
        // one the store returns.
        DynamicObject log = Store.rows("src_bizoperatelog").iterator().next();
        assertEquals(501L, log.getLong("billid"));
        assertEquals("综合计算异常", log.getString("opname"));
        assertEquals("项目没有已开标的有效报价，不允许综合计算。", log.getString("message"));
    }
}
