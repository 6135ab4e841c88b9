/*
 * Blocks pushing score tasks unless the bill has bid evaluation settings and each one names a
 * scheme. It then runs the shared submit validation over the bill's configuration component.
 * Checking stops at the first failing step. The message is either a fixed resource text or the
 * joined list returned by SrcCommonValidatorHelper.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 推送评分任务提交校验插件
 */
public class SrcScoreTaskPushValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		// Config rows are tied to the bill through its primary key, stored in billid.
		QFilter qFilter = new QFilter("billid", QCP.equals, SrmCommonUtil.getPkValue(billObj));
		String cfgEntityName = "src_bidopen_config"; //开标评标共用配置表单ID
		String cfgEntityNameF7 = "src_bidopenconfig";
		DynamicObjectCollection rows = QueryServiceHelper.query(cfgEntityNameF7, "scheme.id", qFilter.toArray());
		
		// Having no config row at all is reported separately from having a row with no scheme.
		if(rows.size() == 0) {
			getUnSuccedResult(context, ResManager.loadKDString("评标设置不能为空。", "SrcScoreTaskPushValidator_0", "scm-src-opplugin", new Object[0]));
			return;
		}
		
		// A scheme id of 0 means no scheme is set, and any one such row fails the check.
		if(rows.stream().anyMatch(e -> e.getLong("scheme.id")==0)) {
			getUnSuccedResult(context, ResManager.loadKDString("评标方案不能为空。", "SrcScoreTaskPushValidator_1", "scm-src-opplugin", new Object[0]));
			return; 
		}
		
	    // Loads the bill's configuration component by bill id, bill entity name and the config
	    // form id.
	    DynamicObject cfgObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj), 
	        billObj.getDataEntityType().getName(), cfgEntityName);
	    
	    // Runs with the "submit" operation and the current view; a null or empty list means the
	    // check passed.
	    List<String> messageList = SrcCommonValidatorHelper.validate(cfgObj, cfgEntityName, "submit", context.getView());
		
		if(null != messageList && messageList.size() > 0) {
			getUnSuccedResult(context, PdsCommonUtils.list2String(messageList));
		}
		
	}
	
}
