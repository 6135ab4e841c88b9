/*
 * Checks qualification review operations through check. For one operation it validates bill 100,
 * which must raise each given message, and bill 110, which must raise none. The constants hold the
 * messages exactly, including SIGN_IN's line break and the sentences joined together in PUSH.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Qualification review: opening (judges signed in), submit (opened, not all unqualified), push (settings). */
class SrcAptitudeValidatorsTest extends JobTestBase {
    private static final String NOT_OPENED = "本项目未开资审标，请先开资审标并录入资审结果后再提交。";
    private static final String ALL_FAILED = "本项目所有供应商的资审/评标结果 均不合格，将导致后续流程无法执行，请修改后再提交。";
    private static final String SIGN_IN = "资审评委签到人数不符合要求，不能开标。\nP1评委签到人数（1），不符合要求（2）。";
    private static final String PUSH = "资审供应商来源不能为空。资审设置不能为空。线上资审，资审方案不能为空。评分设置分录不能为空。";

    @Test
    void submitAptopenAndPush() {
        load("validator/SrcAptitudeValidators.json");
        check("submit", NOT_OPENED, ALL_FAILED);
        check("aptopen", SIGN_IN);
        check("push", PUSH);
    }

    private static void check(String op, String... messages) {
        List<String> refused = Runner.validate("src_aptitudeaudit", op, 100L);
        List<String> passed = Runner.validate("src_aptitudeaudit", op, 110L);
        for (String message : messages) {
            assertTrue(refused.contains(message), refused::toString);
            // Splits on runs of 。 and newline so that each sentence is tested on its own. For
            // example, PUSH yields four parts, and none of them may appear inside any message of
            // bill 110. A check on the whole message would let a bill pass that still raised one
            // of the sentences.
            for (String part : message.split("[。\n]+")) {
                assertFalse(passed.stream().anyMatch(m -> m.contains(part)), passed::toString);
            }
        }
    }
}
