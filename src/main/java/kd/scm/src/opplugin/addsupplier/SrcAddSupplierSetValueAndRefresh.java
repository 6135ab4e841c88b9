/*
 * Refreshes the parent form after the add-supplier popup and then closes the popup. When the
 * parent is a negotiation bill, four header fields are read before the refresh and written back
 * after it, so their unsaved values are kept.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 补充供应商数据重新赋值和刷新界面
 */
public class SrcAddSupplierSetValueAndRefresh implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	public void process(ExtPluginContext context) {
		setValueAndRefresh(context);
	}

	/**
	 * 补充供应商数据重新赋值和刷新界面
	 * 
	 * @param context
	 */
	private void setValueAndRefresh(ExtPluginContext context) {
		IFormView parentView = context.getView().getParentView();
		String negotiatetype = null;
		String opentype = null;
		String quotenum = null;
		Date deadline = null;
		// A null parent yields false, so the refresh and close still run but nothing is restored.
		boolean isNegBill = null != parentView && parentView.getEntityId().equals("src_negotiatebill");
		if (isNegBill) {
			negotiatetype = parentView.getModel().getDataEntity().getString("negotiatetype");
			opentype = parentView.getModel().getDataEntity().getString("opentype");
			quotenum = parentView.getModel().getDataEntity().getString("quotenum");
			deadline = parentView.getModel().getDataEntity().getDate("deadline");
		}
		// 刷新父界面数据模型
		PdsCommonUtils.refreshParentView(context.getView());
		if (isNegBill) {
			parentView.getModel().setValue("negotiatetype", negotiatetype);
			parentView.getModel().setValue("opentype", opentype);
			parentView.getModel().setValue("quotenum", quotenum);
			parentView.getModel().setValue("deadline", deadline);
		}

		// 关闭补充供应商弹出表单
		context.getView().invokeOperation("close");
	}
}
