/*
 * Builds one src_bidopensupplier row for the project, package and supplier on the add-supplier
 * context and stores it back on the context through setTenderSupObj, leaving saving to whatever
 * collects it. The supplier type is fixed to bd_supplier.
 */
package kd.scm.src.opplugin.addsupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * 补充供应商-创建回标详情（投标供应商）
 */
public class SrcAddSupplierCreateTenderSupplier implements ISrcAddSupplierHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcAddSupplierContext context) {
        context.setTenderSupObj(createTenderSupplier(context));
    }

    /**
     * Builds the unsaved tender-supplier row of the project, package and supplier on the context.
     * The caller collects and saves it.
     *
     * @param context 上下文
     * @return 回标详情行
     */
    protected DynamicObject createTenderSupplier(SrcAddSupplierContext context) {
        DynamicObject tenderSupObj = BusinessDataServiceHelper.newDynamicObject("src_bidopensupplier");
        tenderSupObj.set("billid", context.getProjectId());
        tenderSupObj.set("package", context.getPackageId());
        tenderSupObj.set("suppliertype", "bd_supplier");
        tenderSupObj.set("supplier", context.getSupplierId());
        tenderSupObj.set("supname", context.getSupplierName());
        // 补充的供应商视为已回标
        tenderSupObj.set("istender", Boolean.TRUE);
        // isdiscard is set false explicitly rather than left to the entity's default.
        tenderSupObj.set("isdiscard", Boolean.FALSE);
        return tenderSupObj;
    }
}
