/*
 * Checks the expert record change and the evaluation submit and push on bills from one fixture
 * loaded before each test, comparing full message lists. Bill 21 is the passing evaluation for
 * both submit and push, and 22 the failing one.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Expert record change and expert evaluation (push, result) checks. */
class SrcExpertValidatorsTest extends JobTestBase {
    @BeforeEach
    void setUp() {
        load("validator/SrcExpertValidators.json");
    }

    @Test
    void onlyAuditedEnabledExpertsChange() {
        // Expert 11 may change. Expert 12 fails at least one of the audited, enabled or available
        // conditions, which all share one message.
        assertEquals(List.of(), Runner.validate("src_expert", "change", 11L));
        assertEquals(List.of("只有已审核、已启用且人员状态可用的专家资料才允许发起变更。"), Runner.validate("src_expert", "change", 12L));
    }

    @Test
    void evaluationResultsMustExist() {
        assertEquals(List.of(), Runner.validate("src_expertevaluate", "submit", 21L));
        assertEquals(List.of("考评结果不能为空，请先下达考评任务并评分。"), Runner.validate("src_expertevaluate", "submit", 22L));
    }

    @Test
    void noStoredResultIsAnEmptyResult() {
        // Bill 23 gets exactly the message that bill 22 gets.
        assertEquals(List.of("考评结果不能为空，请先下达考评任务并评分。"), Runner.validate("src_expertevaluate", "submit", 23L));
    }

    @Test
    void pushChecksPeriodDatesSettingsAndComponents() {
        // All four push sentences come back joined into one message, in this order.
        assertEquals(List.of(), Runner.validate("src_expertevaluate", "push", 21L));
        // the last message comes from the config component's own submit check
        assertEquals(List.of("考评周期不能为空。“考评期间从”应早于“考评期间至”。专家考评设置不能为空。评分设置分录不能为空。"),
                Runner.validate("src_expertevaluate", "push", 22L));
    }
}
