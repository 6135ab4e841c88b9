/*
 * Stops submission of the decision step while any negotiation bill of the project still accepts
 * quotes. It reads the deadline of every src_negotiatebill of the project. It fails with one
 * message at the first deadline later than the current time from TimeServiceHelper.
 */
package kd.scm.src.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 定标信息提交：如果有议价单且其报价截至时间未到，不允许提交
 */
public class SrcDecisionNegDeadlineValidator implements ISrcValidator {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		verifyNegDeadline(context);
	}

	/**
	 * 如果有议价单且其报价截至时间未到，不允许提交
	 */
	protected void verifyNegDeadline(SrcValidatorData context) {
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		// A zero key means there is no project to look up, so nothing is queried.
		if (projectId == 0) {
			return;
		}

		QFilter qFilter = new QFilter("project", "=", projectId);
		DynamicObjectCollection negBillObjs = QueryServiceHelper.query("src_negotiatebill", "deadline", new QFilter[] {qFilter});
		if(null == negBillObjs || negBillObjs.size() == 0){
			return;
		}
		Date now = TimeServiceHelper.now();
		//只要有一个没到报价截止时间的，就返回提示
		for(DynamicObject negBillObj : negBillObjs){
			Date deadline = negBillObj.getDate("deadline");
			// Bills without a deadline never block, and a deadline equal to now does not block
			// either, because before is strict.
			if(null != deadline && now.before(deadline)){
				getUnSuccedResult(context, ResManager.loadKDString("议价单报价截止时间未到，议价中，不允许提交当前节点。", "SrcDecisionNegDeadlineValidator_0", "scm-src-opplugin"));
				// Returning at the first open bill adds the message only once.
				return ;
			}
		}
		
	}
}
