/*
 * Validates award operations on decision, summary and scene bills after the fixture is loaded
 * before each test. Each check compares the full message list, so an extra message fails the test.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** The award (decision) checks; bill ids are the project ids. */
class SrcDecisionValidatorsTest extends JobTestBase {
    @BeforeEach
    void setUp() {
        load("validator/SrcDecisionValidators.json");
    }

    @Test
    void submitChecksQuantitiesSharesTotalsAndNegotiations() {
        // Projects 1 and 4 must pass submit. Project 2 must return three separate messages, and
        // the first of them joins all three matrix sentences.
        assertEquals(List.of(), Runner.validate("src_decision", "submit", 1L));
        assertEquals(List.of(), Runner.validate("src_decision", "submit", 4L));
        // order-ratio matrix: a zero share, shares not 100, quantities not the item's; open negotiation; zero totals
        assertEquals(List.of("中标/候补中标/推荐中标供应商份额不能为空。标的名称为B的份额之和需为100。标的名称为“B”的定标数量之和必须等于标的数量。",
                "议价单报价截止时间未到，议价中，不允许提交当前节点。",
                "定标未税总价和定标含税总价不能都为0，请确认数量单价是否填写，如填写请点击综合计算或手工填写供应商中标金额后再提交。"),
                Runner.validate("src_decision", "submit", 2L));
        // without the matrix: awarded quantities (a lost row does not count) must add up to the item's
        assertEquals(List.of("标的名称为“C”的定标数量之和应等于原数量，请检查。"), Runner.validate("src_decision", "submit", 3L));
    }

    @Test
    void pushContractNeedsAWinningOpenedEntry() {
        // Project 1 can push a contract. Project 5 has no quote entry that is both opened and won.
        assertEquals(List.of(), Runner.validate("src_decision", "pushcontract", 1L));
        assertEquals(List.of("该项目不能创建签约单分录，请检查是否存在“分录状态=已开标，定标结果=中标”的报价单分录。"),
                Runner.validate("src_decision", "pushcontract", 5L));
    }

    @Test
    void summaryNeedsAWinAmountOrShare() {
        // Summary 161 passes. In summary 162 all four win amounts and shares are 0.
        assertEquals(List.of(), Runner.validate("src_decisionsum_sup", "submit", 161L));
        assertEquals(List.of("中标未税金额、中标未税占比、中标含税金额、中标含税占比均为0，请点击“综合计算”按钮后再提交。"),
                Runner.validate("src_decisionsum_sup", "submit", 162L));
    }

    @Test
    void singleSupplierSourceTypesAllowOneSupplierPerScene() {
        // Scene 172 passes. Scene 171 has two suppliers under direct purchase, and its message
        // ends with a newline.
        assertEquals(List.of(), Runner.validate("src_decisionscene", "submit", 172L));
        assertEquals(List.of("S1--直接采购：供应商数量为：2，请修改为一个供应商。\n"),
                Runner.validate("src_decisionscene", "submit", 171L));
    }
}
