/*
 * For an audited project, gives each invited-supplier row that has a typed name but no linked
 * supplier a temporary supplier. It loads the project's src_supplierinvite rows with supplier id 0
 * and a non-empty supname, and points each one at the id from SrcCalcHelper.getTmpSupplierId. The
 * batch is saved once, only if a row changed.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * <p>寻源项目审核自动创建临时供应商
 *
 */
public class SrcProjectAuditTempSupplier implements IExtPluginHandler {
	
	private static final long serialVersionUID = 1L;
	
	
	@Override
	public void process(ExtPluginContext context) {
		QFilter qFilter = new QFilter("billid", "=", context.getBillId());
		qFilter.and("supplier.id", "=", 0L);
		qFilter.and("supname", "!=", "");
		DynamicObject[] supplierObjs = BusinessDataServiceHelper.load("src_supplierinvite",
				"suppliertype,supplier,supname,tempsupplierid", new QFilter[]{qFilter});
		if (supplierObjs == null || supplierObjs.length == 0) {
			return;
		}
		boolean haveChange = false;
		for (DynamicObject supplierObj : supplierObjs) {
			long supplierId = supplierObj.getLong("supplier.id");
			String supplierName = supplierObj.getString("supname");
			// Rechecks the query conditions in memory and also rejects names made only of spaces,
			// which the != "" filter lets through; such rows are left as they are.
			if(supplierId == 0L && supplierName != null && supplierName.trim().length() > 0){
				supplierId = SrcCalcHelper.getTmpSupplierId(supplierName);
				// suppliertype becomes src_supplier_tmp, and the same id is written to both
				// supplier and tempsupplierid.
				supplierObj.set("suppliertype", "src_supplier_tmp");
				supplierObj.set("supplier", supplierId);
				supplierObj.set("tempsupplierid",supplierId);
				haveChange=true;
			}
		}
		// Skips the save when every loaded row had a blank name.
		if(haveChange){
			 PdsCommonUtils.saveDynamicObjects(supplierObjs); 
		}
	}

}
