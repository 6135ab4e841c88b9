/*
 * Audits and unaudits initial-price projects over the ops/SrcProjectInitPrice.json fixture and
 * checks the src_purlistf7 rows and the decision, contract and summary bills they touch. Three
 * projects are audited in one batch; a fourth is unaudited on its own.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;

/** SrcProjectInitPriceAuditOp, SrcProjectInitPriceUnAuditOp and their extension SrcProjectInitPriceAuditDecision. */
class SrcProjectInitPriceAuditOpTest extends JobTestBase {
    @Test
    void auditWinsInputPriceRowsAndAuditsDecisions() {
        load("ops/SrcProjectInitPrice.json");
        assertTrue(Runner.operate("src_project", "audit", new Object[] {1L, 2L, 3L}, null).isSuccess());
        DynamicObject row = stored("src_purlistf7", 12L);
        assertEquals("C", row.getString("entrystatus"));
        assertEquals("1", row.getString("result"));
        // BigDecimal values are compared with compareTo so that a difference in scale, such as 4
        // against 4.00, does not fail the check.
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("cfmqty")));
        assertEquals(0, new BigDecimal("44").compareTo(row.getBigDecimal("localtaxamount")));
        // Row 21 of project 2 also gets result "1", but row 31 stays at "B" and decision 3 at "B",
        // so project 3 is not carried through the way 1 and 2 are.
        assertEquals("1", stored("src_purlistf7", 21L).getString("result"));
        assertEquals("B", stored("src_purlistf7", 31L).getString("entrystatus"));
        assertEquals("C", stored("src_decision", 1L).getString("billstatus"));
        assertEquals("C", stored("src_decision", 2L).getString("billstatus"));
        // Decisions 1 and 2 reach "C" in the same batch that leaves decision 3 at "B".
        assertEquals("B", stored("src_decision", 3L).getString("billstatus"));
    }

    @Test
    void unauditReopensRowsAndUnauditsNodes() {
        load("ops/SrcProjectInitPrice.json");
        assertTrue(Runner.operate("src_project", "unaudit", new Object[] {4L}, null).isSuccess());
        // Unaudit of project 4 reopens row 41 and moves its contract and decision back to "A".
        assertEquals("B", stored("src_purlistf7", 41L).getString("entrystatus"));
        assertEquals("A", stored("src_contract", 4L).getString("billstatus"));
        assertEquals("A", stored("src_decision", 4L).getString("billstatus"));
        // Supplier summary 41 is deleted but 42 is kept.
        assertNull(stored("src_decisionsum_sup", 41L));
        assertNotNull(stored("src_decisionsum_sup", 42L));
    }
}
