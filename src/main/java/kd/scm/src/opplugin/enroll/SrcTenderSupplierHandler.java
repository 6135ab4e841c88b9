/*
 * Under auto publish and a successful enrollment, builds tender supplier rows from the selected
 * invite entries. The selected entry ids are reloaded from src_supplierinvite,
 * SrcPurListUtil.createTenderSupEntry fills supplierList with the rows, and the list is saved. An
 * empty result or a failed save is logged to the context instead of thrown.
 */
package kd.scm.src.opplugin.enroll;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * <p>投报标创建供应商处理
 *
 */
public class SrcTenderSupplierHandler implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {
		if (context.isAutoPublish() && context.isSucced()) {
			createTenderSupplier(context);
		}
	}

	/**
	 * 创建投报标供应商
	 * 
	 * @param context
	 */
	protected void createTenderSupplier(PdsEnrollContext context) {
		List<DynamicObject> supplierList = new ArrayList<>(8);
		// Skips all work, without logging, when the selection is null, empty or starts with a null
		// entry.
		if (null != context.getSelectSupplierList() && context.getSelectSupplierList().size() != 0
				&& null != context.getSelectSupplierList().get(0)) {
			Set<Long> entryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
					.collect(Collectors.toSet());
			DynamicObjectCollection entryCols = SupplierUtil.reloadSupplierCollection("src_supplierinvite",
					entryIds);
			// supplierList is filled by this call, which is why it is created empty above.
			SrcPurListUtil.createTenderSupEntry(context.getProjectObj(), entryCols, supplierList);
			if (null == supplierList || supplierList.size() == 0) {
				logErrorMessage(context, null, "Tender supplierList is null");
				return;
			}
			// A failing save is logged, so the exception does not leave process.
			try {
				PdsCommonUtils.saveDynamicObjects(supplierList);
			} catch (Exception e) {
				logErrorMessage(context, e, null);
			}
		}
	}
	
}
