/*
 * Validates submit of application 100, which must raise both supplier messages, and of 110, which
 * must raise neither. Messages are matched whole, including the trailing newline of the first one.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Sourcing application suppliers: one supplier for quick source types, no temporary supplier online. */
class SrcApplySupplierValidatorsTest extends JobTestBase {
    @Test
    void submitLimitsSuppliers() {
        load("validator/SrcApplySupplierValidators.json");
        List<String> refused = Runner.validate("src_apply", "submit", 100L);
        List<String> passed = Runner.validate("src_apply", "submit", 110L);
        for (String message : List.of("核价/紧急采购/网购比价/价格录入/内部变卖的供应商最多一个，当前供应商数量为：2，请修改为一个供应商。\n",
                "当前寻源方式非线下采购，不支持临时供应商。")) {
            // The message supplier prints the full returned list when a check fails.
            assertTrue(refused.contains(message), refused::toString);
            assertFalse(passed.contains(message), passed::toString);
        }
    }
}
