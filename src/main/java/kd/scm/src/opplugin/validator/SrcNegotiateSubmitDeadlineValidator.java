/*
 * Rejects a negotiation bill whose quote deadline is missing or already past, but only when
 * negotiatetype is the ONLINE value or opentype is "3"; other bills pass unchecked.
 */
package kd.scm.src.opplugin.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * usage: 当议价方式为线上或开标方式为自动开标时,校验报价截止时间是否为空,以及是否大于当前服务器时间
 *
 */
public class SrcNegotiateSubmitDeadlineValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Names the three fields that validate reads from the bill.
	 */
	public Set<String> getOnPreparePropertys() {
	    Set<String> propertys = new HashSet<>(8);
	    propertys.add("negotiatetype");
	    propertys.add("opentype");
	    propertys.add("deadline");
	    return propertys;
	}
	
	@Override
	public void validate(SrcValidatorData validatorData) {
		DynamicObject negBillObj = validatorData.getBillObj();
		String negotiateType = negBillObj.getString("negotiatetype");
		String opentype = negBillObj.getString("opentype");
		if (Objects.equals(SrcNegotiatetypeEnums.ONLINE.getValue(), negotiateType) 
		        || Objects.equals("3", opentype)) {
			Date deadline = negBillObj.getDate("deadline");
			// A missing deadline fails at once, before the time comparison, which needs a date.
			if (null == deadline) {
				validatorData.setMessage(ResManager.loadKDString("线上议价或自动开标，报价截止时间不能为空。", "SrcNegotiateSubmitDeadlineValidator_2", "scm-src-opplugin"));
				validatorData.setSucced(false);
				return;
			}
			// The deadline must be strictly later than the server time; a deadline equal to now is
			// not before it and passes.
			if (TimeServiceHelper.now().after(deadline)) {
				// Both times in the message use the same second-level pattern so the user can
				// compare them.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String message = String.format(ResManager.loadKDString("报价截止时间(%1$s)必须大于当前时间(%2$s)。", "SrcNegotiateSubmitDeadlineValidator_1", "scm-src-opplugin"), 
						sdf.format(deadline), sdf.format(TimeServiceHelper.now()));
				validatorData.setMessage(message);
				validatorData.setSucced(false);
			}
		}
	}
}
