/*
 * Loads one data file of tiered-quantity bills and checks the submit messages of the purchase-list
 * component. Bill 221 passes, 222 breaks every tier rule on row 2, and 223 breaks only the
 * continue rule in a sub tier. Bill 224, checked through a decision page, gets only the range-2
 * message.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Runner;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.src.opplugin.JobTestBase;

/** Range, range-2 (quantity in range), continue and overlap checks of tiered quantities. */
class SrcPurlistTieredQtyValidatorTest extends JobTestBase {
    /**
     * Expected both on bill 222 and on the decision-page run, so one constant keeps the two
     * assertions in step.
     */
    private static final String RANGE2 = "标的行2：“数量”应大于“阶梯数量从”，小于或等于“阶梯数量至”。\n";

    @Test
    void submitChecksTiers() {
        load("validator/SrcPurlistTieredQty.json");
        assertEquals(List.of(), Runner.validate("src_purlistcomptpl", "submit", 221L));
        // All four messages come back in this order, one per rule, each ending in a newline.
        assertEquals(List.of("标的行2：“阶梯数量从”应小于“阶梯数量至”。\n", RANGE2,
                "标的行2：上一行的“阶梯数量至”应等于本行的“阶梯数量从”。\n",
                "标的行2：上一行“阶梯数量至”应小于或等于本行的“阶梯数量从”。\n"),
                Runner.validate("src_purlistcomptpl", "submit", 222L));
        // sub tiers: a last "to" of 0 is open-ended; a gap breaks only the continue rule
        assertEquals(List.of("标的行1的阶梯行2：上一行的“阶梯数量至” 应等于 本行的“阶梯数量从”。\n"),
                Runner.validate("src_purlistcomptpl", "submit", 223L));
    }

    @Test
    void decisionPageSkipsJoinChecksOfScoreType2() {
        load("validator/SrcPurlistTieredQty.json");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(224L, "src_purlistcomptpl");
        // A view of a new src_decision object becomes the parent of the bill's view; with that
        // parent only the range-2 message comes back, so the continue and overlap checks are not
        // run for bill 224.
        FormView decision = new FormView(BusinessDataServiceHelper.newDynamicObject("src_decision"), null);
        assertEquals(List.of(RANGE2), SrcCommonValidatorHelper.validate(bill, "src_purlistcomptpl", "submit",
                new FormView(bill, decision)));
    }
}
