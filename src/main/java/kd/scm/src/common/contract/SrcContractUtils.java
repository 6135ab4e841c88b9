/*
 * Rebuilds the entry rows of a project's contract bill from the winning quotes, and clears them
 * again. createContractEntry reads the opened, winning purchase-list rows of the project and loads
 * or creates the contract bill that shares the project's id. It then replaces every entry row with
 * one row per winning row and saves the bill. deleteContractEntry empties the same collection and
 * saves. Both take the project id from context.getBillObj(), so the context's bill must carry the
 * project id as its own id.
 */
package kd.scm.src.common.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 合同录入：the project's contract node bill (src_contract, id = project id) holds one entry row
 * per awarded quote of the audited decision.
 */
public class SrcContractUtils {

    /**
     * Entity key of the contract bill; its primary key equals the project id, which is why both
     * methods can loadSingle it by the project id.
     */
    private static final String CONTRACT = "src_contract";

    /**
     * Fills the contract bill of the decision's project (created when missing) with the awarded,
     * opened purchase-list rows: supplier, item, confirmed quantity (quantity when none), prices and
     * the amounts of that quantity, source row id and number.
     */
    public static void createContractEntry(ExtPluginContext context) {
        long projectId = context.getBillObj().getLong("id");
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        filter.and("result", "=", ResultStatusEnums.WIN.getValue());
        // Ordered by id, so the entry rows follow the order of the purchase-list rows.
        DynamicObject[] winRows = BusinessDataServiceHelper.load("src_purlistf7",
                "id,billno,suppliertype,supplier,purlist,material,qty,cfmqty,price,taxprice", filter.toArray(), "id");
        DynamicObject contractObj = BusinessDataServiceHelper.loadSingle(projectId, CONTRACT);
        // The first run creates the bill in saved status; later runs reuse the stored bill and
        // keep its status.
        if (contractObj == null) {
            contractObj = BusinessDataServiceHelper.newDynamicObject(CONTRACT);
            contractObj.set("id", projectId);
            contractObj.set("project", projectId);
            contractObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        }
        DynamicObjectCollection entries = contractObj.getDynamicObjectCollection("entryentity");
        // Clearing before adding means that calling this again replaces the rows instead of
        // appending duplicates of the same winning rows.
        entries.clear();
        for (DynamicObject row : winRows) {
            // The confirmed quantity wins when it is non-zero: cfmqty 3 with qty 5 gives 3, while
            // cfmqty 0 with qty 5 gives 5.
            BigDecimal qty = row.getBigDecimal("cfmqty");
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                qty = row.getBigDecimal("qty");
            }
            DynamicObject entry = entries.addNew();
            entry.set("suppliertype", row.getString("suppliertype"));
            // References are set by id (the *_id values of the loaded row), not by the loaded
            // objects.
            entry.set("supplier", row.getLong("supplier_id"));
            entry.set("purlist", row.getLong("purlist_id"));
            entry.set("material", row.getLong("material_id"));
            entry.set("qty", qty);
            entry.set("price", row.getBigDecimal("price"));
            entry.set("taxprice", row.getBigDecimal("taxprice"));
            // Amounts are rounded to two places half-up after multiplying, e.g. price 10.005 × qty
            // 3 = 30.015, which becomes 30.02.
            entry.set("amount", row.getBigDecimal("price").multiply(qty).setScale(2, RoundingMode.HALF_UP));
            entry.set("taxamount", row.getBigDecimal("taxprice").multiply(qty).setScale(2, RoundingMode.HALF_UP));
            entry.set("sourcelistid", row.getLong("id"));
            entry.set("sourcelistno", row.getString("billno"));
        }
        // The bill is saved here, whether it is new or existing, independent of the caller's own
        // save.
        SaveServiceHelper.save(new DynamicObject[] {contractObj});
    }

    /** Removes the entry rows made at decision audit from the project's contract bill. */
    public static void deleteContractEntry(ExtPluginContext context) {
        DynamicObject contractObj = BusinessDataServiceHelper.loadSingle(context.getBillObj().getLong("id"), CONTRACT);
        if (contractObj == null) {
            return;
        }
        // Every entry row is removed, not only those of one decision; the bill itself stays, and a
        // missing bill means nothing is saved.
        contractObj.getDynamicObjectCollection("entryentity").clear();
        SaveServiceHelper.save(new DynamicObject[] {contractObj});
    }
}
