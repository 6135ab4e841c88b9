/*
 * Checks the bid-open config submit on configs 300 and 310, and the allopen operation on bid-opens
 * 100 and 110, which repeats the config messages. Both tests load the same fixture.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Bid-open config checks (expert count, percentages, scorers), the config check and sign-in check of opening. */
class SrcBidOpenCfgValidatorsTest extends JobTestBase {
    private static final String SIGN_IN = "评委签到人数不符合要求，不能开标。\nP1 技术评委签到人数（1），不符合要求（2）。";
    /**
     * The three config messages, in the order submit returns them. Allopen reports them joined
     * into one message with no separator.
     */
    private static final List<String> CFG = List.of("第1行的评委人数（1），不符合要求（2）。", "技术+商务占比的总和必须为100%。",
            "第2行的方案不能为空。");

    @Test
    void configSubmitChecks() {
        load("validator/SrcBidOpenCfgValidators.json");
        assertEquals(CFG, Runner.validate("src_bidopen_config", "submit", 300L));
        assertEquals(List.of(), Runner.validate("src_bidopen_config", "submit", 310L));
    }

    @Test
    void openingChecksSignInAndStoredConfig() {
        load("validator/SrcBidOpenCfgValidators.json");
        List<String> refused = Runner.validate("src_bidopen", "allopen", 100L);
        assertTrue(refused.contains(SIGN_IN), refused::toString);
        assertTrue(refused.contains(String.join("", CFG)), refused::toString);
        List<String> passed = Runner.validate("src_bidopen", "allopen", 110L);
        // The passing bid-open is checked by keyword, so none of its messages may mention judges
        // or shares at all.
        assertTrue(passed.stream().noneMatch(m -> m.contains("评委") || m.contains("占比")), passed::toString);
    }
}
