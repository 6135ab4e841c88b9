/*
 * Loads the add-supplier bill fields and, on the confirm operation, hands the bill to
 * SrcAddSupplierFacade.addSupplier inside the operation transaction; other operation keys do
 * nothing.
 */
package kd.scm.src.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.src.opplugin.addsupplier.SrcAddSupplierFacade;

/**
 * 添加供应商操作类
 *
 */
public class SrcAddSupplierOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entry fields purlist and supplier are loaded along with the header so the facade can
        // read each entry row.
        e.getFieldKeys().add("entityname");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("billid");
        e.getFieldKeys().add("turns");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.purlist");
        e.getFieldKeys().add("entryentity.supplier");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String key = args.getOperationKey();
        switch (key) {
            case ("confirm"):
                // Only the first data entity is passed, so a batch confirm handles one bill.
                SrcAddSupplierFacade.addSupplier(args.getDataEntities()[0]);
                break;
            default:
                break;
        }
    }
}
