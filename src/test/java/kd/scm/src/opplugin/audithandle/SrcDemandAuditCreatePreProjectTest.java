/*
 * Audits demands over audithandle/SrcDemandAudit.json and checks the pre-project created from
 * demand 10 and the links written back to the demand. Demands 13 and 15 must create no
 * pre-project.
 */
package kd.scm.src.opplugin.audithandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.src.opplugin.JobTestBase;

/** SrcDemandAuditCreatePreProject, then SrcDemandAuditCreatePreProjectAfter (src_demand audit). */
class SrcDemandAuditCreatePreProjectTest extends JobTestBase {
    @BeforeEach
    void fixture() {
        load("audithandle/SrcDemandAudit.json");
    }

    @Test
    void auditCreatesSubmitsAndAuditsThePreProject() {
        assertTrue(Runner.operate("src_demand", "audit", new Object[] {10L}, null).isSuccess());
        // The first pre-project row is read: it is audited to "C", takes bidname T1 and template
        // 23, sits on the node with the expected name and has two main-flow rows.
        DynamicObject pre = Store.rows("src_preproject").iterator().next();
        assertEquals("C", pre.getString("billstatus"));
        assertEquals("T1", pre.getString("bidname"));
        assertEquals(23L, pre.getLong("template.id"));
        assertEquals("预申请", pre.getString("currentnodename"));
        assertEquals(2, pre.getDynamicObjectCollection("entrymainflow").size());
        DynamicObject demand = stored("src_demand", 10L);
        // The demand's parentid and its first scene's project both hold the new pre-project id,
        // the scene copies its billno and scenestatus becomes "B".
        assertEquals(pre.getLong("id"), demand.getLong("parentid"));
        DynamicObject scene = demand.getDynamicObjectCollection("entry").get(0);
        assertEquals(pre.getLong("id"), scene.getLong("project.id"));
        assertEquals(pre.getString("billno"), scene.getString("projectno"));
        assertEquals("B", scene.getString("scenestatus"));
    }

    @Test
    void multiSceneDemandOrFlowWithoutPreProjectNodeCreatesNothing() {
        // Results are ignored; the pre-project table stays empty after both audits.
        Runner.operate("src_demand", "audit", new Object[] {13L}, null);
        Runner.operate("src_demand", "audit", new Object[] {15L}, null);
        assertTrue(Store.rows("src_preproject").isEmpty());
    }
}
