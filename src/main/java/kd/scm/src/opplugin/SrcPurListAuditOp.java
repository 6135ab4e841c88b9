/*
 * After the transaction of a purchase-list audit, updates each list's entries through
 * updatePurListEntry. When issourcesupplier is set, it also creates supplier data from the source
 * list. It then saves all the lists in one call.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 采购清单审核
 */
public class SrcPurListAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded so the helper methods receive them on each list.
        List<String> fields = e.getFieldKeys();
        fields.add("ismultipackage");
        fields.add("template");
        fields.add("managetype");
        fields.add("purdecision");
        fields.add("scene");
        fields.add("org");
        fields.add("billdate");
        fields.add("isitemsupplier");
        fields.add("issourcesupplier");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        for (DynamicObject obj : objs) {
            SrcPurListUtil.updatePurListEntry(obj);
            // Supplier data is created only for lists flagged issourcesupplier. The entry update
            // runs for every list.
            boolean isSourceSup = obj.getBoolean("issourcesupplier");
            if (isSourceSup) {
                SrcPurListUtil.createSupDataBySourceList(obj);
            }
        }
        // Saves every list together after the loop, so changes the helpers made on the objects are
        // persisted.
        SaveServiceHelper.save(objs);
    }
}
