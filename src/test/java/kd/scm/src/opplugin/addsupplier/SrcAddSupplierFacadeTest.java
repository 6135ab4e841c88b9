/*
 * Confirms an add-supplier bill through the facade over the addsupplier/SrcAddSupplierModes.json
 * fixture and checks the bid-open, enrolment, invitation and item rows it creates. A second test
 * runs the pop-up's confirm extension against stub form views. Each stub view records the calls
 * made on it, so the test can see the parent refreshed and the pop-up closed.
 */
package kd.scm.src.opplugin.addsupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.FormView;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.opplugin.JobTestBase;

/**
 * The add-supplier handlers through SrcAddSupplierFacade (confirm of src_addsupplier) by bid package (mode 3)
 * on a negotiation bill, and the pop-up's refresh-and-close handler.
 */
class SrcAddSupplierFacadeTest extends JobTestBase {
    @BeforeEach
    void fixture() {
        load("addsupplier/SrcAddSupplierModes.json");
    }

    /**
     * Lists supplier_id from every row of the entity in store order.
     */
    private static List<Long> suppliers(String entity) {
        return Store.rows(entity).stream().map(r -> r.getLong("supplier_id")).collect(Collectors.toList());
    }

    @Test
    void byBidPackageAddsNewRoundRowsForTheKnownPackageOnly() {
        assertTrue(Runner.operate("src_addsupplier", "confirm", new Object[] {750L}, null).isSuccess());
        // 901 already tenders on package 740; "PX" is no bid package; row 753 has no supplier
        assertEquals(List.of(901L, 903L), suppliers("src_bidopensupplier"));
        // Only the new supplier 903 gets enrolment and invitation rows.
        assertEquals(List.of(903L), suppliers("src_enrollsupplier"));
        assertEquals(List.of(903L), suppliers("src_supplierinvite"));

        // The first src_purlist_stand bill is read; each of its two rows must point at list 710
        // with turns "2" and billtype "3".
        DynamicObjectCollection rows = Store.rows("src_purlist_stand").iterator().next()
                .getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            assertEquals(710L, row.getLong("purlist_id"));
            assertEquals("2", row.getString("turns"));
            assertEquals("3", row.getString("billtype"));
        }
        // 901's row copies its previous-round row, but not its result or quote
        DynamicObject again = rows.get(1);
        assertEquals(901L, again.getLong("supplier_id"));
        // srcentryid 711 links the copied row back to the row it came from.
        assertEquals(711L, again.getLong("srcentryid"));
        assertNull(again.get("result"));
        assertNull(again.get("price"));
    }

    @Test
    void popupConfirmRefreshesTheNegotiationBillAndCloses() {
        // The pop-up's view is given the negotiation bill's view as its parent so that the
        // extension can reach it.
        FormView parent = new FormView(stored("src_negotiatebill", 760L), null);
        FormView popup = new FormView(stored("src_addsupplier", 750L), parent);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(popup);
        // Runs the extension registered under src_addsupplier_confirm, passing false as the last
        // argument.
        ExtPluginFactory.executeExtplugin("src_addsupplier_confirm", context, false);
        assertEquals(List.of("refresh"), parent.invoked);
        assertEquals(List.of("close"), popup.invoked);
        // After the extension runs, the parent's negotiatetype reads "1".
        assertEquals("1", parent.getDataEntity().getString("negotiatetype"));
    }
}
