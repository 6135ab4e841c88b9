/*
 * Validates the expert evaluation bill before it is pushed, collecting every problem into one
 * message. It checks the header fields (period, date order, scoring method), then the rows in
 * src_evaluateconfigf7. It then runs the shared submit validation on two component data objects,
 * src_evaluateconfig and src_evaluateexpert, and appends their messages. Failure is set only after
 * all checks, so one problem does not hide later ones.
 */
package kd.scm.src.opplugin.validator;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 推送按钮校验
 * 
 *
 */
public class SrcExpertEvaluatePushValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		StringBuilder message = new StringBuilder();
		DynamicObject billObj = context.getBillObj();

		// 必填 考评周期
		if (StringUtils.isBlank(billObj.get("period"))) {
			message.append(ResManager.loadKDString("考评周期不能为空。", "SrcExpertEvaluatePushValidator_0", "scm-src-opplugin",
					new Object[0]));
		}
		Date datefrom = billObj.getDate("datefrom");
		Date dateto = billObj.getDate("dateto");
		
		// “考评期间从”应早于“考评期间至”
		if (null!=datefrom&&null!=dateto&&!datefrom.before(dateto)) {
			message.append(ResManager.loadKDString("“考评期间从”应早于“考评期间至”。", "SrcExpertEvaluatePushValidator_4", "scm-src-opplugin",
					new Object[0]));
		}

		// 必填 考评评分方式
		String scoretype = PdsCommonUtils.object2String(billObj.get("scoretype"), "");
		// When the method is blank, scoretype becomes "1", so the online-scoring check below still
		// runs.
		if (StringUtils.isBlank(scoretype)) {
			message.append(ResManager.loadKDString("评分方式不能为空。", 
					"SrcExpertEvaluatePushValidator_1", "scm-src-opplugin", new Object[0]));
			// 初始化 默认为线上评分
			scoretype = "1";
		}

		// 获取专家考评设置的参数
        DynamicObjectCollection rows = null;
        QFilter qFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        // Rows are looked up by the bill's key in billid, and only the first row is tested for a
        // scheme. With no rows, the empty-settings message is added and the online check finds
        // nothing. A first row with scheme.id 0 under online scoring adds both messages.
        rows = QueryServiceHelper.query("src_evaluateconfigf7", "scheme.id,gradescheme.id", qFilter.toArray());
        // 必填 考评设置 考评方案 必填
        if (rows.size() == 0 || rows.get(0).getLong("scheme.id") == 0L) {
			message.append(ResManager.loadKDString("专家考评设置不能为空。",
					"SrcExpertEvaluatePushValidator_2", "scm-src-opplugin", new Object[0]));
        }
        // 评分方式是线上
        if ("1".equals(scoretype) && rows.stream().anyMatch(e-> e.getLong("scheme.id") == 0L || e.getLong("gradescheme.id") == 0L)) {
			message.append(ResManager.loadKDString("线上评分，考评方案和分级方案都不能为空。",
					"SrcExpertEvaluatePushValidator_3", "scm-src-opplugin", new Object[0]));
        }
        
        
        //专家考评设置
        DynamicObject cfgObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj), billObj.getDataEntityType().getName(), "src_evaluateconfig");
        List<String> infoList;
        // infoList is reused for both components; a null or empty list adds nothing.
        infoList = SrcCommonValidatorHelper.validate(cfgObj, "src_evaluateconfig", "submit",context.getView());
        if(null!=infoList && infoList.size() >0 ) {
        		message.append(PdsCommonUtils.list2String(infoList));
        }
        
        
        //专家考评
        DynamicObject expertObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj), billObj.getDataEntityType().getName(), "src_evaluateexpert");
        infoList= SrcCommonValidatorHelper.validate(expertObj, "src_evaluateexpert", "submit",context.getView());
        if(null!=infoList && infoList.size() >0 ) {
    		message.append(PdsCommonUtils.list2String(infoList));
        }

		if (message.length() > 0) {
			context.setMessage(message.toString());
			context.setSucced(false);
		}
	}

}
