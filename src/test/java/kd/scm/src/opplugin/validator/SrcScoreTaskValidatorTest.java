/*
 * Checks two operations from one data file: pushscore on src_project needs evaluation settings
 * with schemes (bills 400 to 403), and submit on src_bidassess needs the score tasks issued and
 * every scorer finished (bills 500, 510 and 520).
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Score-task push check (src_project pushscore) and scorer-task check (src_bidassess submit). */
class SrcScoreTaskValidatorTest extends JobTestBase {

    @Test
    void pushNeedsSettingsWithSchemes() {
        load("validator/SrcScoreTaskValidator.json");
        // Bill 400 has no settings and 401 has settings without schemes; each gives exactly one
        // message, and 402 passes.
        assertEquals(List.of("评标设置不能为空。"), Runner.validate("src_project", "pushscore", 400L));
        assertEquals(List.of("评标方案不能为空。"), Runner.validate("src_project", "pushscore", 401L));
        assertEquals(List.of(), Runner.validate("src_project", "pushscore", 402L));
        // no stored src_bidopen_config: its own submit rules refuse the empty component
        assertFalse(Runner.validate("src_project", "pushscore", 403L).isEmpty());
    }

    @Test
    void submitNeedsIssuedAndFinishedScoreTasks() {
        load("validator/SrcScoreTaskValidator.json");
        assertEquals(List.of("评标任务未下达，请先下达并评标后再提交。"), Runner.validate("src_bidassess", "submit", 500L));
        // The scorer's name is quoted after a space, and the assertion matches that text exactly.
        assertEquals(List.of("评委“ 张三”正在评分中，请稍后提交。"), Runner.validate("src_bidassess", "submit", 510L));
        assertEquals(List.of(), Runner.validate("src_bidassess", "submit", 520L));
    }
}
