/*
 * Submits invite bills 51, 52 and 53. Bill 51 passes, bill 52 leaves package P2 without an invited
 * supplier, and bill 53 gets the short message that names no package.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

class SrcInviteSupplierEntrySubmitValidatorTest extends JobTestBase {
    @Test
    void everyPackageNeedsAnInvitedSupplier() {
        load("validator/SrcInviteSupplierEntrySubmitValidator.json");
        assertEquals(List.of(), Runner.validate("src_supplier_invite", "submit", 51L));
        assertEquals(List.of("标段：P2未邀请供应商。如果该标段无供应商报名，请发起“标的流标变更”，将该标段下所有标的都进行流标处理。"),
                Runner.validate("src_supplier_invite", "submit", 52L));
        assertEquals(List.of("未邀请供应商"), Runner.validate("src_supplier_invite", "submit", 53L));
    }
}
