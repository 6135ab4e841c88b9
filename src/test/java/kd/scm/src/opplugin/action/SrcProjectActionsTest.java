/*
 * Runs data-handle actions as tasks through Runner.task, one config per action, over the
 * action/SrcProjectActions.json fixture, which is reloaded before every test. Each task returns a
 * string of the form "success=... message=..." that is compared whole; the tests then read back
 * the rows the action wrote. The calculate test runs the same task twice on one fixture, first
 * without and then with the rank parameter.
 */
package kd.scm.src.opplugin.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.src.opplugin.JobTestBase;

/** The data-handle actions, each run from its src_taskconfig row through SrcTaskDataUtil.dispatchService. */
class SrcProjectActionsTest extends JobTestBase {
    @BeforeEach
    void fixture() {
        load("action/SrcProjectActions.json");
    }

    /**
     * Runs the task config on one row of the entity with optional key=value parameters and a
     * trailing 0, and returns the task's result string.
     */
    private static String task(String config, String entity, long id, String... params) {
        return Runner.task(config, entity, id, params, 0);
    }

    /**
     * Lists supplier_id from every row of the entity in store order, so expected lists must match
     * that order.
     */
    private static List<Long> suppliers(String entity) {
        return Store.rows(entity).stream().map(r -> r.getLong("supplier_id")).collect(Collectors.toList());
    }

    /**
     * Compares with compareTo so scale is ignored, e.g. "83.33" equals 83.330; on failure the
     * message shows both values.
     */
    private static void assertDec(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), actual + " <> " + expected);
    }

    @Test
    void expertAuthGrantsTheExpertRolesOrFailsTheTask() {
        // Expert 52 fails authorisation, the task returns the failure message and the first
        // src_task row ends with status "C".
        assertEquals("success=false message=用户角色授权失败，组织获取失败或者用户创建失败。",
                task("srcexpertauth", "src_expert", 52L));
        assertEquals("C", Store.rows("src_task").iterator().next().getString("status"));

        // Expert 51 succeeds with an empty message, and user 50 ends up with exactly these two
        // roles.
        assertEquals("success=true message=", task("srcexpertauth", "src_expert", 51L));
        Set<String> roles = Store.rows("perm_userrole").stream().filter(r -> r.getLong("user") == 50L)
                .map(r -> r.getString("role")).collect(Collectors.toSet());
        assertEquals(Set.of("3OBJSGRGIT1X", "ROLEX"), roles);
    }

    @Test
    void autoAuditSubmitsAndAuditsThePlan() {
        assertEquals("success=true message=", task("srcprojectaudit", "src_project", 10L));
        assertEquals("C", stored("src_purlist", 10L).getString("billstatus"));
    }

    @Test
    void autoPublishCreatesQuoteAndTenderBillsPerInvitedSupplier() {
        assertEquals("success=true message=", task("srcprojectpublish", "src_project", 10L));
        assertEquals(List.of(90L, 91L), suppliers("tnd_quotebill"));
        assertEquals(List.of(90L, 91L), suppliers("tnd_tenderbill"));
    }

    @Test
    void calculateScoresAndRanksOnlyWhenAsked() {
        // Without parameters the task only scores: supplier 91 gets sumscore 83.33, but rank stays
        // 0 on the assessment row and on item row 41, and the decision total stays 0.
        task("SrcProjectCalculate", "src_decision", 11L);
        DynamicObject second = Store.rows("src_bidassess_biz").stream().filter(r -> r.getLong("supplier_id") == 91L)
                .findFirst().get();
        assertDec("83.33", second.getBigDecimal("sumscore"));
        assertEquals(0, second.getInt("rank"));
        assertEquals(0, stored("src_purlistf7", 41L).getInt("rank"));
        assertDec("0", stored("src_decision", 11L).getBigDecimal("sumtaxamount"));

        // With isRankCalculate=true the same task also ranks row 41 as 2, sets result "1" on row
        // 40 and totals the decision at 20 with tax and 18 without.
        task("SrcProjectCalculate", "src_decision", 11L, "isRankCalculate=true");
        assertEquals(2, stored("src_purlistf7", 41L).getInt("rank"));
        assertEquals("1", stored("src_purlistf7", 40L).getString("result"));
        assertDec("20", stored("src_decision", 11L).getBigDecimal("sumtaxamount"));
        assertDec("18", stored("src_decision", 11L).getBigDecimal("sumamount"));
    }
}
