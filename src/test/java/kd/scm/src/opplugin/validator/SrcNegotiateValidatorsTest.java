/*
 * Checks the negotiation operations negopen, submit and unaudit on bills 701 to 703, reloading the
 * fixture before each test. Bill 701 breaks each rule. Bill 703 covers the missing deadline on
 * submit and is the passing bill for unaudit.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Negotiation bill checks: quote count on negopen, deadline on submit, unaudit blockers. */
class SrcNegotiateValidatorsTest extends JobTestBase {

    @BeforeEach
    void loadData() {
        load("validator/SrcNegotiate.json");
    }

    @Test
    void openQuoteNum() {
        // rule "3" (all): 1 of 2 quote bills of round 1 audited
        assertEquals(List.of("当前已报价供应商数为(1), 不符合最低要求(2)。"),
                Runner.validate("src_negotiatebill", "negopen", 701L));
        // rule "2" (more than half): 2 of 3 audited
        assertEquals(List.of(), Runner.validate("src_negotiatebill", "negopen", 702L));
    }

    @Test
    void submitDeadline() {
        // The 2000-01-01 deadline has already passed. Only the start of the message is compared,
        // because the message ends with the current time.
        assertTrue(Runner.validate("src_negotiatebill", "submit", 701L).get(0)
                .startsWith("报价截止时间(2000-01-01 00:00:00)必须大于当前时间("));
        assertEquals(List.of(), Runner.validate("src_negotiatebill", "submit", 702L));
        // Bill 703 has no deadline, so it gets the message for online negotiation or automatic
        // opening.
        assertEquals(List.of("线上议价或自动开标，报价截止时间不能为空。"), Runner.validate("src_negotiatebill", "submit", 703L));
    }

    @Test
    void unAudit() {
        // Both blockers come back joined as one message: already quoted first, then already
        // opened.
        assertEquals(List.of("此议价单供应商已报价，不允许反审核。此议价单已开标，不允许反审核。"),
                Runner.validate("src_negotiatebill", "unaudit", 701L));
        assertEquals(List.of(), Runner.validate("src_negotiatebill", "unaudit", 703L));
    }
}
