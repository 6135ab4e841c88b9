/*
 * Runs the expert handlers over audithandle/SrcExpertHandlers.json: role grant on expert audit and
 * revoke on unaudit, expert award, expert evaluation with its message op, and qualification
 * training. Each test reloads the fixture, runs the operation and reads the changed rows back.
 * Role checks compare the sorted set of role codes held by one user.
 */
package kd.scm.src.opplugin.audithandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.src.opplugin.JobTestBase;

/** The expert handlers: role grant/revoke, award, evaluation (+ its message op) and qualification. */
class SrcExpertHandlersTest extends JobTestBase {
    @BeforeEach
    void fixture() {
        load("audithandle/SrcExpertHandlers.json");
    }

    /**
     * Collects the role codes of all perm_userrole rows for the user into a TreeSet, so duplicates
     * collapse and the order is sorted.
     */
    private static Set<String> roles(long userId) {
        Set<String> roles = new TreeSet<>();
        Store.rows("perm_userrole").stream().filter(r -> r.getLong("user") == userId)
                .forEach(r -> roles.add(r.getString("role")));
        return roles;
    }

    @Test
    void grantReplacesTheUsersRolesByTheExpertRolesOnlyWhenAudited() {
        // Expert 102 is audited without a success check; user 50 keeps only OLD, so this audit
        // grants nothing.
        Runner.operate("src_expert", "audit", new Object[] {102L}, null);
        assertEquals(Set.of("OLD"), roles(50L));

        // Auditing expert 101 replaces OLD with the two expert roles instead of adding to it.
        assertTrue(Runner.operate("src_expert", "audit", new Object[] {101L}, null).isSuccess());
        assertEquals(Set.of("3OBJSGRGIT1X", "ROLEX"), roles(50L));
    }

    @Test
    void revokeRemovesTheExpertRolesOnceNoOtherActiveExpertUsesTheUser() {
        // While expert 104 is still enabled, unaudit of 103 leaves user 52's expert roles in
        // place.
        Runner.operate("src_expert", "unaudit", new Object[] {103L}, null);
        assertEquals(Set.of("3OBJSGRGIT1X", "KEEP", "ROLEX"), roles(52L));

        // Setting enable to "0" on 104 and saving it leaves no other active expert, so the second
        // unaudit of 103 removes the expert roles and keeps KEEP.
        DynamicObject other = stored("src_expert", 104L);
        other.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {other});
        Runner.operate("src_expert", "unaudit", new Object[] {103L}, null);
        assertEquals(Set.of("KEEP"), roles(52L));
    }

    @Test
    void awardWritesGradeAndPauseAndUnauditOnlyLogs() {
        // Award 202 writes no expert log.
        Runner.operate("src_expertaward", "audit", new Object[] {202L}, null);
        assertTrue(Store.rows("src_expertlog").isEmpty());

        Runner.operate("src_expertaward", "audit", new Object[] {201L}, null);
        // Award 201 sets srcbilltype "2" on expert 105, links the award and grade 3002, sets a
        // pause whose end is after its start, and leaves enable at "1".
        DynamicObject expert = stored("src_expert", 105L);
        assertEquals("2", expert.getString("srcbilltype"));
        assertEquals(201L, expert.getLong("expertaward.id"));
        assertEquals(3002L, expert.getLong("evaluategrade.id"));
        assertTrue(expert.getDate("pauseto").after(expert.getDate("pausefrom")));
        assertEquals("1", expert.getString("enable"));

        // Unaudit writes two log rows but leaves the award link on the expert.
        Runner.operate("src_expertaward", "unaudit", new Object[] {201L}, null);
        assertEquals(2, Store.rows("src_expertlog").size());
        assertEquals(201L, stored("src_expert", 105L).getLong("expertaward.id"));
    }

    @Test
    void evaluationWritesScoresAndDisablesTerminatedExperts() {
        // Evaluation 302 leaves evaluate empty on expert 105.
        Runner.operate("src_expertevaluate", "audit", new Object[] {302L}, null);
        assertNull(stored("src_expert", 105L).get("evaluate"));

        // runs SrcExpertEvaluateAuditHandler, then SrcExpertEvaluateSendMessage
        assertTrue(Runner.operate("src_expertevaluate", "audit", new Object[] {301L}, null).isSuccess());
        // Expert 105 gets score 88.5, compared with compareTo, and is disabled; expert 106 stays
        // enabled and gets the evaluation, period 8, grade 3002 and a pause end.
        DynamicObject terminated = stored("src_expert", 105L);
        assertEquals(0, terminated.getBigDecimal("evaluatescore").compareTo(new java.math.BigDecimal("88.5")));
        assertEquals("0", terminated.getString("enable"));
        DynamicObject kept = stored("src_expert", 106L);
        assertEquals(301L, kept.getLong("evaluate.id"));
        assertEquals(8L, kept.getLong("period.id"));
        assertEquals(3002L, kept.getLong("evaluategrade.id"));
        assertEquals("1", kept.getString("enable"));
        assertNotNull(kept.getDate("pauseto"));
    }

    @Test
    void qualificationAddsAnAptitudeRowAndUnauditRemovesIt() {
        // Training 502 adds no aptitude row, so expert 105 keeps its one row.
        Runner.operate("src_experttrain", "audit", new Object[] {502L}, null);
        assertEquals(1, stored("src_expert", 105L).getDynamicObjectCollection("entry_aptitude").size());

        // Training 501 appends a second row linked to 501 with number N1, and two attachment rows
        // exist.
        Runner.operate("src_experttrain", "audit", new Object[] {501L}, null);
        DynamicObjectCollection rows = stored("src_expert", 105L).getDynamicObjectCollection("entry_aptitude");
        assertEquals(2, rows.size());
        DynamicObject added = rows.get(1);
        assertEquals(501L, added.getLong("experttrain.id"));
        assertEquals("N1", added.getString("aptitudenumber"));
        assertEquals(2, Store.rows("bd_attachment").size());

        // Unaudit removes the added row and leaves the original N0 row.
        Runner.operate("src_experttrain", "unaudit", new Object[] {501L}, null);
        rows = stored("src_expert", 105L).getDynamicObjectCollection("entry_aptitude");
        assertEquals(1, rows.size());
        assertEquals("N0", rows.get(0).getString("aptitudenumber"));
    }
}
