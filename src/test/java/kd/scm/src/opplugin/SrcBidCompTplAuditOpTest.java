/*
 * Runs the comparison-bill audit against SrcBidCompTplAuditOp.json. One test follows a successful
 * audit into the bill's flow and into the project. The other audits two bills in one call and
 * expects one error from each validator.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Runner;

/** SrcBidCompTplAuditOp with its validators SrcBidCompTplAuditValidator and SrcBidCompTplParentStatusValidator. */
class SrcBidCompTplAuditOpTest extends JobTestBase {
    @BeforeEach
    void setUp() {
        load("ops/SrcBidCompTplAuditOp.json");
    }

    @Test
    void auditMovesTheFlowToTheNextNode() {
        assertTrue(Runner.operate("src_compare", "audit", new Object[] {700L}, null).isSuccess());
        DynamicObject bill = stored("src_compare", 700L);
        assertEquals("C", bill.getString("bizstatus"));
        // On the bill, main-flow row 2 becomes B. On the project, the current node moves to 7203
        // named Award, and main-flow row 1 becomes C.
        assertEquals("B", bill.getDynamicObjectCollection("entrymainflow").get(2).getString("flowbizstatus"));
        DynamicObject project = stored("src_project", 700L);
        assertEquals(7203L, project.getLong("currentnode_id"));
        assertEquals("Award", project.getString("currentnodename"));
        assertEquals("C", project.getDynamicObjectCollection("entrymainflow").get(1).getString("flowbizstatus"));
    }

    @Test
    void outOfOrderAuditsAreRefused() {
        OperationResult result = Runner.operate("src_compare", "audit", new Object[] {701L, 702L}, null);
        assertFalse(result.isSuccess());
        // The two errors are compared in order: the not-current-node error, then the
        // unhandled-parent error. The node names appear as entity keys because the messages use
        // each entity type's display name, which equals the key in this setup.
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(OperateInfo::getMessage)
                .collect(Collectors.toList());
        assertEquals(List.of("‘src_compare’节点不是当前处理节点，无法审核。", "上级‘src_project’节点未处理，无法审核。"), messages);
        // A refused bill keeps its empty bizstatus.
        assertEquals("", stored("src_compare", 701L).getString("bizstatus"));
    }
}
