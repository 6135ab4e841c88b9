/*
 * Audits decisions over audithandle/SrcDecisionHandlers.json and checks the work of three
 * handlers: deciding invite letters, creating a change bill from a template, and creating a
 * notify-supplier bill. The second test audits a decision on which none of them acts.
 */
package kd.scm.src.opplugin.audithandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.src.opplugin.JobTestBase;

/** The src_decision audit handlers: invite letters decided, failed-bid change bill, notify-supplier bill. */
class SrcDecisionAuditHandlersTest extends JobTestBase {
    @BeforeEach
    void fixture() {
        load("audithandle/SrcDecisionHandlers.json");
    }

    @Test
    void decisionAuditDecidesLettersEndsProjectAndNotifiesSuppliers() {
        assertTrue(Runner.operate("src_decision", "audit", new Object[] {10L}, null).isSuccess());
        // SrcDecisionAuditOpInviteLetter
        assertEquals("D", stored("tnd_inviteletter", 31L).getString("cfmstatus"));
        // Letter 31 gets cfmstatus "D" and letter 32 a cfmdate, while letter 33 keeps "A", so not
        // every letter is decided.
        assertNotNull(stored("tnd_inviteletter", 32L).getDate("cfmdate"));
        assertEquals("A", stored("tnd_inviteletter", 33L).getString("cfmstatus"));
        // SrcAutoEndchangeHandler: change bill from the SYS042 template, submitted and audited
        DynamicObject change = Store.rows("src_bidchange").iterator().next();
        assertEquals(10L, change.getLong("project.id"));
        assertEquals(41L, change.getLong("template.id"));
        assertEquals(2002L, change.getLong("currentnode.id"));
        assertEquals("C", change.getString("billstatus"));
        // SrcAutoNotifySupplierHandler: one row per supplier of the letters types "1;3", audited
        DynamicObject notify = Store.rows("pds_noticesupplier").iterator().next();
        assertEquals("C", notify.getString("billstatus"));
        // The notify bill has two rows, and the second belongs to supplier 91.
        assertEquals(2, notify.getDynamicObjectCollection("entryentity").size());
        assertEquals(91L, notify.getDynamicObjectCollection("entryentity").get(1).getLong("supplier.id"));
    }

    @Test
    void withoutLettersNoticeOrInviteFlagNothingHappens() {
        // The result is ignored; decision 11 leaves letter 34 at "B" and creates neither a change
        // bill nor a notify bill.
        Runner.operate("src_decision", "audit", new Object[] {11L}, null);
        assertEquals("B", stored("tnd_inviteletter", 34L).getString("cfmstatus"));
        assertTrue(Store.rows("src_bidchange").isEmpty());
        assertTrue(Store.rows("pds_noticesupplier").isEmpty());
    }
}
