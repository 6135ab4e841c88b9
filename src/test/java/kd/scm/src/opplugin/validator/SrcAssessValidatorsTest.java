/*
 * Validates two evaluation operations on bills 100 and 110, loading the same fixture in each test.
 * The scorer task audit compares the whole message list, so 100 must raise only the unscored
 * message and 110 nothing. The quick assessment submit only looks for its one message, so any
 * other messages do not affect it.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Evaluation results: the scorer task audit needs all scores, the quick assessment all summary suppliers. */
class SrcAssessValidatorsTest extends JobTestBase {
    @Test
    void scorerTaskAuditNeedsAllScored() {
        load("validator/SrcAssessValidators.json");
        assertEquals(List.of("评标未完成，请确认评标明细已完成评分后再审核。"), Runner.validate("src_scorertask", "audit", 100L));
        assertEquals(List.of(), Runner.validate("src_scorertask", "audit", 110L));
    }

    @Test
    void quickAssessSubmitNeedsEverySupplier() {
        load("validator/SrcAssessValidators.json");
        String message = "请录入全部中标供应商的评标结果。";
        assertTrue(Runner.validate("src_bidassess", "submit", 100L).contains(message));
        assertFalse(Runner.validate("src_bidassess", "submit", 110L).contains(message));
    }
}
