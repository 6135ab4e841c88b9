/*
 * Checks the invite-supplier submit for duplicate suppliers and for too few invited suppliers per
 * package. The count check reads quantities from the page the invite page was opened from.
 * validateFromInvitePage builds that parent view and calls SrcCommonValidatorHelper directly. Bill
 * 604 gets the same quantity messages through Runner.validate alone.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.FormView;
import kd.bos.stub.Runner;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.src.opplugin.JobTestBase;

class SrcInviteSupplierNumberValidatorTest extends JobTestBase {

    /** The invite page opened from the project's invite-supplier page (the quantity check reads the parent). */
    private static List<String> validateFromInvitePage(long id) {
        // The parent view wraps stored invite-supplier page 600. Its own parent is null.
        FormView parent = new FormView(stored("src_invitesupplier", 600L), null);
        // Validates the stored bill under the same entity and operation names that Runner.validate
        // takes, but with a view whose parent is 600.
        return SrcCommonValidatorHelper.validate(stored("src_supplier_invite", id), "src_supplier_invite", "submit",
                new FormView(stored("src_supplier_invite", id), parent));
    }

    @Test
    void duplicateSupplierAndTooFewInvitedSuppliers() {
        load("validator/SrcInviteSupplier.json");
        // Bill 602 lists supplier S1 twice under package P1, and only the duplicate message is
        // returned.
        assertEquals(List.of("标段:P1的供应商:S1重复。"), Runner.validate("src_supplier_invite", "submit", 602L));
        // P2 has 1 invited supplier; winerqty 2 + alterqty 1 = 3, biderqty 2
        assertEquals(List.of("标段：P2邀请的供应商数量小于中标+备选供应商数量(3个)。标段：P2邀请的供应商数量小于最低参与供应商数量(2个)。"),
                validateFromInvitePage(601L));
        // Bill 603, opened the same way, raises nothing.
        assertEquals(List.of(), validateFromInvitePage(603L));
    }

    @Test
    void projectPageGivesTheWinRuleQuantities() {
        load("validator/SrcInviteSupplier.json");
        assertEquals(List.of("标段：P2邀请的供应商数量小于中标+备选供应商数量(3个)。标段：P2邀请的供应商数量小于最低参与供应商数量(2个)。"),
                Runner.validate("src_supplier_invite", "submit", 604L));
    }
}
