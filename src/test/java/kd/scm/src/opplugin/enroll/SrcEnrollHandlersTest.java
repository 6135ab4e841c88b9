/*
 * Runs enrolment through Runner.enroll, passing a project id, invite ids and a parameter map. It
 * checks the returned PdsEnrollContext together with the stored enrol, bid-open supplier and quote
 * rows. The map chooses the case. bill names the bill. succed set to false gives a run that leaves
 * enrol row 860 in place. autopublish adds selecting and publishing the suppliers.
 */
package kd.scm.src.opplugin.enroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.src.opplugin.JobTestBase;

/** The enrolment handlers (SrcEnrollSupplierHandler, SrcTenderSupplierHandler, SrcTenderBillHandler) in their registered order. */
class SrcEnrollHandlersTest extends JobTestBase {
    @BeforeEach
    void fixture() {
        load("enroll/SrcEnrollHandlers.json");
    }

    /**
     * Package ids of the rows whose billid is the project, in Store order. A 0 entry is a row with
     * no package.
     */
    private static List<Long> packages(String entity, long projectId) {
        return Store.rows(entity).stream().filter(r -> r.getLong("billid") == projectId)
                .map(r -> r.getLong("package_id")).collect(Collectors.toList());
    }

    @Test
    void enrolmentByPackageReplacesTheSuppliersEnrolRows() {
        // After this succed=false run row 860 is still stored. The next run, without that flag,
        // deletes it.
        Runner.enroll(800L, new Object[] {810L, 811L}, Map.of("bill", "830", "succed", "false"));
        assertNotNull(stored("src_enrollsupplier", 860L));

        PdsEnrollContext context = Runner.enroll(800L, new Object[] {810L, 811L}, Map.of("bill", "830"));
        assertTrue(context.getErrorMessages().isEmpty());
        assertNull(stored("src_enrollsupplier", 860L));
        DynamicObject row = context.getEnrollSupplierList().get(0);
        // The first enrol row of the context gets seq 2, isdownload 1 and exactly one bid
        // attachment.
        assertEquals(2, row.getInt("seq"));
        assertEquals("1", row.getString("isdownload"));
        assertEquals(1, row.getDynamicObjectCollection("bidattach").size());
        // The enrol rows cover package 0 and packages 840 and 841. Without autopublish no bid-open
        // supplier rows are created.
        assertEquals(List.of(0L, 840L, 841L), packages("src_enrollsupplier", 800L));
        assertEquals(List.of(), packages("src_bidopensupplier", 800L));
    }

    @Test
    void autoPublishSelectsAndPublishesTheInvitedSuppliers() {
        PdsEnrollContext context = Runner.enroll(800L, new Object[] {810L, 811L},
                Map.of("bill", "830", "autopublish", "true"));
        assertTrue(context.getErrorMessages().isEmpty());
        // The second enrol row of the context is marked selected.
        assertEquals("1", context.getEnrollSupplierList().get(1).getString("isselect"));
        assertEquals(List.of(0L, 840L, 841L), packages("src_enrollsupplier", 800L));
        // With autopublish, bid-open supplier rows exist for 840 and 841, two quote bills are
        // stored, and invite 811 is marked published.
        assertEquals(List.of(840L, 841L), packages("src_bidopensupplier", 800L));
        assertEquals(2, Store.rows("tnd_quotebill").size());
        assertTrue(stored("src_supplierinvite", 811L).getBoolean("ispublish"));
    }

    @Test
    void autoPublishWithoutNewTenderSupplierOrBillLogsBoth() {
        // Project 801 with invite 812 creates no new tender supplier and no bill. Both messages
        // are logged in this order, one enrol row is still returned, and 812 stays unpublished.
        PdsEnrollContext context = Runner.enroll(801L, new Object[] {812L}, Map.of("bill", "830", "autopublish", "true"));
        assertEquals(List.of("Tender supplierList is null", "没有自动创建出投标单或报价单。"), context.getErrorMessages());
        assertEquals(1, context.getEnrollSupplierList().size());
        assertFalse(stored("src_supplierinvite", 812L).getBoolean("ispublish"));
    }
}
