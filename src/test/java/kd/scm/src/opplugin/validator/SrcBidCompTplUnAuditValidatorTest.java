/*
 * Unaudits three projects in one operation call and checks both the reported messages and which
 * bills kept their status.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

class SrcBidCompTplUnAuditValidatorTest extends JobTestBase {
    /** In one batch: a handled later node blocks 100, a submitted next node blocks 120 (checked after 100). */
    @Test
    void unauditBlockedByLaterNodes() {
        load("validator/SrcBidCompTplUnAuditValidator.json");
        OperationResult result = Runner.operate("src_project", "unaudit", new Object[] {100L, 110L, 120L}, null);
        // Messages come in bill order: 100's audited later node first, then 120's submitted next
        // node. Bill 110 raises none.
        assertEquals(List.of("存在审核的‘src_bidopen’节点，无法反审核。", "存在提交的‘src_bidopen’节点，无法反审核。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).toList());
        // 100 and 120 stay audited at C while 110 drops to A, so a blocked bill does not stop the
        // rest of the batch.
        assertEquals("C", stored("src_project", 100L).getString("billstatus"));
        assertEquals("A", stored("src_project", 110L).getString("billstatus"));
        assertEquals("C", stored("src_project", 120L).getString("billstatus"));
    }
}
