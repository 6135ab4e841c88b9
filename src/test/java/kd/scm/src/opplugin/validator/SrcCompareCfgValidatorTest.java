/*
 * Checks the compare submit against the scheme rule. Bill 1 passes, and bill 2 lists the packages
 * with no scheme, joined by a semicolon, with a trailing newline.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

class SrcCompareCfgValidatorTest extends JobTestBase {
    @Test
    void everyPackageNeedsAScheme() {
        load("validator/SrcCompareCfgValidator.json");
        assertEquals(List.of(), Runner.validate("src_compare", "submit", 1L));
        assertEquals(List.of("这些标段未设置比价方案： P4;P5。\n"), Runner.validate("src_compare", "submit", 2L));
    }

    @Test
    void noSchemeFailsWithoutAMessage() {
        load("validator/SrcCompareCfgValidator.json");
        // Bill 3 returns one empty string. It still counts as a message, so the bill is refused
        // although nothing is shown.
        assertEquals(List.of(""), Runner.validate("src_compare", "submit", 3L));
    }
}
