/*
 * Submits purchase-list bills from one data file: 201 passes, 202 fails the empty-entry,
 * exchange-rate and price checks, 203 has an item with no result, and 204 passes.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Empty-entry, exchange-rate, ceiling-price and decision-result checks of the purchase-list component. */
class SrcPurlistValidatorTest extends JobTestBase {
    /**
     * The row number goes in front of this suffix, and the text of every failing row is joined
     * into one message, as for rows 1 and 2 of bill 202.
     */
    private static final String ROW_PRICE = "行，含税起标单价（金额）需大于或等于未税起标单价（金额）。\n";

    @Test
    void submitChecksItemRows() {
        load("validator/SrcPurlistValidator.json");
        assertEquals(List.of(), Runner.validate("src_purlistcomptpl", "submit", 201L));
        assertEquals(List.of("标的分录为空，请先填写。", "第1行汇率不能为空。\r\n", "第1" + ROW_PRICE + "第2" + ROW_PRICE),
                Runner.validate("src_purlistcomptpl", "submit", 202L));
    }

    @Test
    void decisionNeedsAResultPerItem() {
        load("validator/SrcPurlistValidator.json");
        assertEquals(List.of("这些标的未中标或未流标，请处理后再提交：螺栓。"),
                Runner.validate("src_purlistcomptpl", "submit", 203L));
        assertEquals(List.of(), Runner.validate("src_purlistcomptpl", "submit", 204L));
    }
}
