/*
 * Deletes two projects in one batch through a shared OperateOption and checks the cleanup across
 * demand scenes, templates, invitations and cost details, plus the variable the delete writes back
 * to the option.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Runner;

class SrcProjectDeleteOpTest extends JobTestBase {
    @Test
    void deleteRemovesProjectDataAndResetsScene() {
        load("ops/SrcProjectDeleteOp.json");
        // The option is held on to so that the "reqids" variable written during the delete can be
        // read afterwards.
        OperateOption option = OperateOption.create();
        assertTrue(Runner.operate("src_project", "delete", new Object[] {1L, 2L}, option).isSuccess());
        DynamicObjectCollection scenes = stored("src_demand", 50L).getDynamicObjectCollection("entry");
        // Demand 50's first scene row goes back to "A" while the second keeps "B", so the reset is
        // per scene row, not for the whole demand.
        assertEquals("A", scenes.get(0).getString("scenestatus"));
        assertEquals("B", scenes.get(1).getString("scenestatus"));
        assertNull(stored("src_purlistcomptpl", 61L));
        assertNull(stored("src_supplierinvite", 71L));
        assertNull(stored("src_supplierinvite", 72L));
        // Invitation 73 and cost detail 82 survive while 71, 72 and 81 are deleted.
        assertNotNull(stored("src_supplierinvite", 73L));
        assertNull(stored("src_costdetail", 81L));
        assertNotNull(stored("src_costdetail", 82L));
        // reqids is a JSON object from a project id string to a list of id strings; only project 1
        // appears here, with "7" and "8".
        assertEquals("{\"1\":[\"7\",\"8\"]}", option.getVariableValue("reqids"));
    }
}
