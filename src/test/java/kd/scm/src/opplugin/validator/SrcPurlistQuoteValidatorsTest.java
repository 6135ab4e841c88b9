/*
 * Submits three purchase-list bills from one data file and compares the exact messages, in order:
 * bill 1001 fails the amount formula and the all-discarded check, 1002 has an unhandled cost
 * detail on item 2, and 1003 passes.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Quote-list checks: amount formula, cost detail, all items discarded. */
class SrcPurlistQuoteValidatorsTest extends JobTestBase {

    @Test
    void quoteListChecks() {
        load("validator/SrcPurlist.json");
        // row 1: 10.5 x 3 = 31.50 (2 decimals) but 31.6; every row discarded
        assertEquals(List.of("第1行报价未税金额/价税合计与实际公式计算不一致，请重新录入报价。\n", "该采购清单的所有标的均已弃标，不能允许报价。"),
                Runner.validate("src_purlistcomptpl", "submit", 1001L));
        assertEquals(List.of("标的2：成本明细未处理。\n"), Runner.validate("src_purlistcomptpl", "submit", 1002L));
        assertEquals(List.of(), Runner.validate("src_purlistcomptpl", "submit", 1003L));
    }
}
