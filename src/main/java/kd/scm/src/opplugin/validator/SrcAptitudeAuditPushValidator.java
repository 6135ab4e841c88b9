/*
 * Runs the checks needed before a qualification-review bill is pushed: supplier source, review
 * method, review settings, and the config component's common submit validation. Messages from
 * every failed check are appended into one builder. Only at the end is the data marked
 * unsuccessful, so all problems are reported together. Both audit entities are handled, each with
 * its own config entity names.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 资审推送校验：资审供应商来源、资审方式、资审设置及提交校验
 */
public class SrcAptitudeAuditPushValidator implements ISrcValidator { 

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) { 
		StringBuilder message = new StringBuilder();
		DynamicObject billObj = context.getBillObj();
		// For any other entity, the audit record is loaded by the same primary key from the entity
		// named in the bill's pentitykey field, and all later checks read that record.
		if (!"src_aptitudeaudit".equals(billObj.getDataEntityType().getName())&&!"src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())){
			billObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(),billObj.getString("pentitykey"));
		}
		// 资审信息
		if (StringUtils.isBlank(billObj.get("suppliertype"))) {
			message.append(ResManager.loadKDString("资审供应商来源不能为空。", "SrcAptitudeAuditPushValidator_0", "scm-src-opplugin", new Object[0]));
		}
		String aptitudetype = PdsCommonUtils.object2String(billObj.get("aptitudetype"), "");
		if (StringUtils.isBlank(aptitudetype)) {
			message.append(ResManager.loadKDString("资审方式不能为空。", "SrcAptitudeAuditPushValidator_1", "scm-src-opplugin", new Object[0]));
			// A blank method is reported and then treated as "1", so the scheme check below still
			// runs.
			aptitudetype = "1";
		}
		
		DynamicObjectCollection rows = null;
		QFilter qFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
		String cfgEntityName = "src_aptitudeconfig";
		String cfgEntityNameF7="src_aptitudeconfigf7";
		if(billObj.getDataEntityType().getName().equals("src_aptitudeaudit2")) {
			cfgEntityName="src_aptitudeconfig2";
			cfgEntityNameF7="src_aptitudeconfig2f7";
		}
		rows = QueryServiceHelper.query(cfgEntityNameF7, "scheme.id", qFilter.toArray());
		// Only the first config row's scheme decides this message. With method "1", a zero first
		// scheme also triggers the per-row message below, giving two messages.
		if (rows.size() == 0 || rows.get(0).getLong("scheme.id") == 0) {
			message.append(ResManager.loadKDString("资审设置不能为空。", "SrcAptitudeAuditPushValidator_2", "scm-src-opplugin", new Object[0]));
		}
		if (aptitudetype.equals("1")) {
			if (rows.stream().anyMatch(e -> e.getLong("scheme.id") == 0)) {
				message.append(ResManager.loadKDString("线上资审，资审方案不能为空。", "SrcAptitudeAuditPushValidator_3", "scm-src-opplugin", new Object[0]));
			}
		}
		// The config component record for this bill is passed, with the current view, to the
		// common "submit" validation; its returned messages are joined and appended.
		DynamicObject cfgObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj), billObj.getDataEntityType().getName(), cfgEntityName);

		// 公共提交校验
		List<String> infoList = SrcCommonValidatorHelper.validate(cfgObj, cfgEntityName, "submit",
				context.getView());
		if (null != infoList && infoList.size() > 0) {
			message.append(PdsCommonUtils.list2String(infoList));
		}

		if (message.length() > 0) {
			context.setMessage(message.toString());
			context.setSucced(false);
		}
	}
}
