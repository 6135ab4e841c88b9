/*
 * Undoes a purchase-list audit after its transaction. For each list it deletes the comparison
 * packages through deletePurlistCompPackage. If the list's sourceclass counts as a quick purchase,
 * it also deletes the bid materials. All lists are then saved in one call.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.src.common.util.SrcPurListUtil;
import kd.scm.src.common.util.SrcQuickPurUtil;

public class SrcPurListUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // sourceclass is loaded for the quick-purchase check below, and managetype is loaded as
        // well.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourceclass");
        fieldKeys.add("managetype");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        for (DynamicObject obj : objs) {
            SrcPurListUtil.deletePurlistCompPackage(obj);
            //删除竞标物料
            if (SrcQuickPurUtil.isQuickPurchase(obj.getDynamicObject("sourceclass"))) {
                SrcPurListUtil.deleteBidMaterial(obj);
            }
        }
        SaveServiceHelper.save(objs);
    }

}
