/*
 * Undoes a deleted sourcing project's links on the demand side. process first clears project and
 * scene on src_demandf7two rows that point at the project. It then resets src_detail rows to
 * status A, clearing demand quantity and project. Each step loads, edits and saves its own rows,
 * and both find them by the primary key of the context bill.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <p>寻源项目删除自动更新寻源申请
 *
 */
public class SrcProjectDeleteUpdateApplyStatus implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	
	@Override
	public void process(ExtPluginContext context) {
		updateDemandStatus( context);
  	    updateApplyStatus( context);
		
	}
	/**
	 * 清空关联该寻源项目的需求行上的寻源项目和场景。
	 * @param context
	 */
	public void updateDemandStatus(ExtPluginContext context) {
		QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
		 
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_demandf7two", "project,scene", qfilter.toArray());
		// Returns early, so no save runs when nothing references the project.
		if(rows.length == 0) {
			return;
		}
		for(DynamicObject row : rows) {
			row.set("project", null);
			row.set("scene", null);
		}
		// Saves all cleared rows in one call.
		PdsCommonUtils.saveDynamicObjects(rows);
	}
	/**
	 * 关联该寻源项目的明细行状态改为A-进行中，需求量和寻源项目置空。
	 * @param context
	 */
	public void updateApplyStatus(ExtPluginContext context) {
		QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
		// Only detail rows whose header bill has isproject other than "0" are reset; other rows
		// keep their project link.
		qfilter.and("billid.isproject", "!=", "0");
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_detail",
				"demandstatus,demandqty,project", qfilter.toArray());
		if(rows.length == 0) {
			return;
		}
		for(DynamicObject row : rows) {
			row.set("demandstatus", "A");
			// demandqty is set to null, not zero.
			row.set("demandqty", null);
			row.set("project", null);
		}
		
		PdsCommonUtils.saveDynamicObjects(rows);
		
	}

	
}
