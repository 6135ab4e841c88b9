/*
 * Fails submission when every supplier entry row has isaptitude equal to "2", unless the project
 * has a valid invited supplier marked exempt from qualification review. An empty entry, or any row
 * with another value, passes at once.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 供应商资审结果校验
 */
public class SrcAptitudeResultValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	public Set<String> getOnPreparePropertys() {
		final Set<String> propertys = new HashSet<String>(8);
		propertys.add("entryentity");
		propertys.add("entryentity.isaptitude");
		return propertys;
	}

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		if (rows == null || rows.size() == 0) {
			return;
		}
		for (DynamicObject row : rows) {
			// A single row whose value differs from "2" ends validation, so the failure below
			// needs all rows to hold "2".
			if (!"2".equals(row.getString("isaptitude"))) {
				return;
			}
		}
		
		if(isExemptSupplier(context)) {
			return;
		}
		
		getUnSuccedResult(context, ResManager.loadKDString("本项目所有供应商的资审/评标结果 均不合格，将导致后续流程无法执行，请修改后再提交。", "SrcAptitudeResultValidator_0", "scm-src-opplugin", new Object[0]));
	}
	
	public boolean isExemptSupplier(SrcValidatorData context) {
		// Adds isexemptapt equal to "1" to the valid-invite filter for the projectf7 project; a
		// single matching src_supplierinvite record is enough to return true.
		long projectId = context.getBillObj().getLong("projectf7.id");
		QFilter qfilters = SupplierUtil.getValidInviteSupplierFilter(projectId, 0L);
		qfilters.and("isexemptapt", "=", "1");
		return QueryServiceHelper.exists("src_supplierinvite", qfilters.toArray());
	}
}
