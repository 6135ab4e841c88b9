/*
 * Runs after an audit transaction on sourcing projects and handles four source types: input price,
 * direct purchase, internal sale and net purchase. For each such project it first runs the price
 * calculation and then the extension plugins keyed by source type. Input-price projects go through
 * updatePurlistStatus. That method marks every purchase-list line of the project as won with a
 * full order ratio and computes local price and amount. It saves the lines and then runs the
 * comparison calculation. The other three types call the comparison calculation directly.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcCalcLocalAmount;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * 寻源项目审核(保存计算价格)
 *
 */
public class SrcProjectInitPriceAuditOp extends AbstractOperationServicePlugIn {
	
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Asks the platform to load sourcetype with the operation's data entities.
		e.getFieldKeys().add("sourcetype");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		DynamicObject[] billObjs = args.getDataEntities();
		for (DynamicObject billObj : billObjs) {
			// The project is reloaded in full from src_project by its primary key, so
			// sourcetype.number and every other field are readable here.
			DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(billObj),
					"src_project");
			String sourceType = projectObj.getString("sourcetype.number");
			// Projects of any other source type skip both the calculation and the extension
			// plugins.
			if (SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue(), SourceTypeEnums.DIRECT_PUR.getValue(),
					SourceTypeEnums.INTERNAL_SALE.getValue(), SourceTypeEnums.NET_PUR.getValue()).contains(sourceType)) {
				syntheticalCalculate(projectObj, sourceType);
				// Called only after syntheticalCalculate has finished, so the extension plugins
				// run after the calculation results are saved.
				auditDecision(projectObj, args.getOperationKey(), sourceType);
			}
		}
	}
	
	/**
	 * Passes the project as both bill and project, with the same id for both. For a source type
	 * number S, the plugin key built here is src_project_audit_S.
	 */
	public void auditDecision(DynamicObject projectObj, String operationKey, String sourceType) {
		ExtPluginContext context = new ExtPluginContext();
		context.setOperationKey(operationKey);
		context.setBillObj(projectObj);
		context.setBillId(SrmCommonUtil.getPkValue(projectObj));
		context.setProjectObj(projectObj);
		context.setProjectId(SrmCommonUtil.getPkValue(projectObj));
		ExtPluginFactory.executeExtplugin(
				PdsCommonUtils.buildString("src_project_audit", "_", sourceType), context, false);
	}
	
	
	private void syntheticalCalculate(DynamicObject projectObj, String sourceType) {
		
		// Input-price projects are handled by updatePurlistStatus, which also ends with the
		// comparison calculation. The other three types call the calculation here with the extra
		// true argument.
		if (SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue()).contains(sourceType)) {
			updatePurlistStatus(projectObj);
		} else
		{
			//价格比较没有启用，也进行综合计算
			if (SourceTypeEnums.getValues(SourceTypeEnums.DIRECT_PUR.getValue(), SourceTypeEnums.NET_PUR.getValue(),
					SourceTypeEnums.INTERNAL_SALE.getValue()).contains(sourceType)
					
					&&isNeedCalculate(projectObj)
					) {
				//直接采购，自动计算
				SrcCalcHelper.syntheticalCalculate("src_compare", SrmCommonUtil.getPkValue(projectObj), true);
			}
		}
		
		
		
	}
	
	private boolean isNeedCalculate(DynamicObject projectObj) {
		return true;
		
	}
	
	private void updatePurlistStatus(DynamicObject projectObj) {
		long projectId = SrmCommonUtil.getPkValue(projectObj);
		//获取项目的申购清单
		QFilter qFilters = new QFilter("project", "=", projectId);
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", true);
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", selectFields,
				qFilters.toArray());
		// If the project has no purchase-list lines, the method returns early, and neither the
		// save nor the comparison calculation runs.
		if (null == purlistObjs || purlistObjs.length == 0) {
			return;
		}
		for (DynamicObject purlistObj : purlistObjs) {
			// 更新进度
			purlistObj.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
			purlistObj.set("sysresult", ResultStatusEnums.WIN.getValue());
			purlistObj.set("result", ResultStatusEnums.WIN.getValue());
			// An order ratio of 100 gives the whole line to the winner, and the confirmed quantity
			// copies the line's qty.
			purlistObj.set("orderratio", 100);
			purlistObj.set("cfmqty", purlistObj.get("qty"));
		}
		
		SrcCalcContext context = SrcCalcHelper.createContext("src_project", projectId,
				new SrcGlobalCalcContext(), true);
		// The calculation context gets the lines already changed above, so the local price and
		// amount are computed on the won lines.
		context.setPurlistObjs(purlistObjs);
		SrcCalcLocalAmount calc = new SrcCalcLocalAmount();
		calc.calcLocalPriceAndAmount(context);
		// Status fields and computed amounts are saved together, and only after this save does the
		// comparison calculation run.
		PdsCommonUtils.saveDynamicObjects(purlistObjs);
		//综合计算自动调用
		SrcCalcHelper.syntheticalCalculate("src_compare",projectId);
	}
	
	
}
