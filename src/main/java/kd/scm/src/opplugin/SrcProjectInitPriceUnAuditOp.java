/*
 * Reverses the audit of sourcing projects for the same four source types the audit handles. For
 * each such project it does three things in order. It sets every purchase-list line back to the
 * to-quote status. It runs the extension plugins under the src_project_audit_ key with this
 * operation's key. It then deletes the src_decisionsum_sup records whose parentid is the project
 * id.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 底价录入项目反审核
 */
public class SrcProjectInitPriceUnAuditOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("sourcetype");
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		DynamicObject[] billObjs = args.getDataEntities();
		for (DynamicObject billObj : billObjs) {
			// Reloads the full project by primary key so that sourcetype.number can be read.
			DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(billObj),
					"src_project");
			
			String sourceType = projectObj.getString("sourcetype.number");
			if (SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue(), SourceTypeEnums.DIRECT_PUR.getValue(),
					SourceTypeEnums.INTERNAL_SALE.getValue(), SourceTypeEnums.NET_PUR.getValue()).contains(sourceType)) {
				
				
				updatePurlistStatus(projectObj);
				// Uses the same plugin key as the audit. The plugins receive the unaudit operation
				// key in the context and can tell the two cases apart by it.
				unAuditDecision(projectObj, args.getOperationKey(), sourceType);
				QFilter qfilter = new QFilter("parentid", "=",
						String.valueOf(SrmCommonUtil.getPkValue(projectObj)));
				DeleteServiceHelper.delete("src_decisionsum_sup", qfilter.toArray());
			}
		}
	}
	
	public void unAuditDecision(DynamicObject projectObj, String operationKey, String sourceType) {
		ExtPluginContext context = new ExtPluginContext();
		context.setOperationKey(operationKey);
		context.setBillObj(projectObj);
		context.setBillId(SrmCommonUtil.getPkValue(projectObj));
		context.setProjectObj(projectObj);
		context.setProjectId(SrmCommonUtil.getPkValue(projectObj));
		ExtPluginFactory.executeExtplugin(
				PdsCommonUtils.buildString("src_project_audit", "_", sourceType), context, false);
	}
	
	private void updatePurlistStatus(DynamicObject projectObj) {
		//申购清单恢复为待报价
		QFilter qFilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(projectObj));
		// Only these three fields are loaded, and entrystatus is the only one changed.
		String selectFields = "entrystatus, result, billtype";
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", selectFields,
				qFilters.toArray());
		// If the project has no purchase-list lines, nothing is saved.
		if (null == purlistObjs || purlistObjs.length == 0) {
			return;
		}
		for (DynamicObject purlistObj : purlistObjs) {
			purlistObj.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue());
		}
		PdsCommonUtils.saveDynamicObjects(purlistObjs);
	}
}
