/*
 * Saves grade bill 1, whose score bands are valid, and bill 2, whose bands break both rules. Each
 * message is its own entry ending in a newline, with scores shown to four decimals. The range
 * message for row 3 comes before the continuity message for row 2.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

class SrcGradeScoreValidatorsTest extends JobTestBase {
    @Test
    void bandsMustBeRisingAndContinuous() {
        load("validator/SrcGradeScoreValidators.json");
        assertEquals(List.of(), Runner.validate("src_expertgrade", "save", 1L));
        // rows 80-100, 60-70, 70-60: row 3 is inverted (range), row 2 leaves a gap below row 1 (continue)
        assertEquals(List.of("行3：考评得分从(>)(70.0000)应小于考评得分至(≤)(60.0000)\n",
                "行2：本行的考评得分至(≤)(70.0000)应等于上一行的考评得分从(>)(80.0000)\n"),
                Runner.validate("src_expertgrade", "save", 2L));
    }
}
