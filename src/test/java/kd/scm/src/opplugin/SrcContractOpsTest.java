/*
 * Saves three external contracts in one call and checks the outcome for each bill: 800 ends
 * audited, 801 is deleted after its nested audit fails, and 802 stays at billstatus A.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

/** SrcContractSaveByExosysOp; its nested audit runs SrcBidCompTplAuditOp and SrcContractPriceListOp. */
class SrcContractOpsTest extends JobTestBase {
    @Test
    void savedExternalContractsAreAuditedAndFailuresDeleted() {
        load("ops/SrcContractOps.json");
        String message = Runner.operate("src_contract", "save", new Object[] {800L, 801L, 802L}, null).getMessage();
        // The message names each failed bill by its number, followed by a colon and the audit
        // error, and ends in a tab.
        assertEquals("HT-2:上级‘src_project’节点未处理，无法审核。\t", message);
        assertEquals("C", stored("src_contract", 800L).getString("billstatus"));
        assertEquals("C", stored("src_contract", 800L).getString("bizstatus"));
        assertNull(stored("src_contract", 801L));
        assertEquals("A", stored("src_contract", 802L).getString("billstatus"));
    }
}
