/*
 * Turns the tender-supplier rows gathered on an add-supplier context into rows of the entity named
 * by context.getEntityname(), one per supplier and package. Each candidate is first checked with a
 * store query for the same project, and pairs already present are skipped. The new rows are built
 * in memory and saved in one batch at the end. The tender-supplier rows, the project id and the
 * entity name are read from the context, so they must be set on it before process is called.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * 补充供应商-创建已报名/受邀供应商（实体取自上下文的 entityname）
 */
public class SrcAddSupplierCreateInviteSupplier implements ISrcAddSupplierHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcAddSupplierContext context) {
        createInviteSupplier(context);
    }

    /**
     * For each tender-supplier row on the context, saves a row of the context's entity for the same
     * project, package and supplier, unless the project already has one for that supplier in that
     * package or without a package.
     *
     * @param context 上下文
     */
    protected void createInviteSupplier(SrcAddSupplierContext context) {
        String entityName = context.getEntityname();
        List<DynamicObject> tenderSupObjs = context.getTenderSupObjs();
        // A null or empty list means nothing is queried or saved.
        if (null == tenderSupObjs || tenderSupObjs.isEmpty()) {
            return;
        }
        List<DynamicObject> inviteObjs = new ArrayList<>(tenderSupObjs.size());
        for (DynamicObject tenderSupObj : tenderSupObjs) {
            long supplierId = tenderSupObj.getLong("supplier_id");
            long packageId = tenderSupObj.getLong("package_id");
            List<Long> packageIds = new ArrayList<>(2);
            // Package 0 is searched next to the row's own package. For example, an existing row
            // (project, package 0, supplier 903) stops a new row for 903 in package 5.
            packageIds.add(0L);
            packageIds.add(packageId);
            QFilter qfilter = new QFilter("billid", "=", context.getProjectId());
            qfilter.and("supplier.id", "=", supplierId);
            qfilter.and("package.id", "in", packageIds);
            // The query sees only saved rows, so two tender rows on the list with the same
            // supplier and package both pass it, and both are added in this run.
            if (QueryServiceHelper.exists(entityName, qfilter.toArray())) {
                continue;
            }
            DynamicObject inviteObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            inviteObj.set("billid", context.getProjectId());
            inviteObj.set("package", packageId);
            inviteObj.set("suppliertype", tenderSupObj.getString("suppliertype"));
            inviteObj.set("supplier", supplierId);
            inviteObj.set("supname", tenderSupObj.getString("supname"));
            // Only the invite entity gets the isinvite flag. For any other entity name, the row is
            // saved without setting it.
            if ("src_supplierinvite".equals(entityName)) {
                inviteObj.set("isinvite", true);
            }
            inviteObjs.add(inviteObj);
        }
        // One save call covers the whole batch, and nothing is saved when every pair already
        // existed.
        if (!inviteObjs.isEmpty()) {
            SaveServiceHelper.save(inviteObjs.toArray(new DynamicObject[0]));
        }
    }
}
