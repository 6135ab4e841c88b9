/*
 * Submits bid document 100, which repeats the type and class pair P1_技术标_A within one package, and
 * 110, which has no repeat. The message lists the repeated combinations in brackets.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

class SrcBiddocTypeRepeatedValidatorTest extends JobTestBase {
    @Test
    void typeAndClassUniquePerPackage() {
        load("validator/SrcBiddocTypeRepeatedValidator.json");
        assertEquals(List.of("同一标段不能存在相同文件类型、文件分类的组合：[P1_技术标_A]。"),
                Runner.validate("src_biddoc", "submit", 100L));
        assertEquals(List.of(), Runner.validate("src_biddoc", "submit", 110L));
    }
}
