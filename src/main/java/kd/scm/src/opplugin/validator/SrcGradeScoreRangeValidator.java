package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 等级范围校验（专家评分等级校验得分，定量类型校验定量值）
 */
public class SrcGradeScoreRangeValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		// Bills of type src_expertgrade are always checked; other bills are checked only when
		// property is "1", and all others skip validation.
		boolean isPropertyQty = "src_expertgrade".equals(billObj.getDataEntityType().getName()) ? true
				: "1".equals(billObj.getString("property"));
		if(!isPropertyQty){
			return;
		}

		boolean isExpertGrade="src_expertgrade".equals(billObj.getDataEntityType().getName());
		// Expert grade bills compare the score fields and all other bills compare the value
		// fields; the labels s1 and s2 follow the same choice.
		String field1 = isExpertGrade?"scorefrom":"valuefrom";
		String field2 = isExpertGrade? "scoreto":"valueto";
		String s3=ResManager.loadKDString("考评得分从(>)", "SrcGradeScoreRangeValidator_17", "scm-src-opplugin", new Object[0]);
		String s4=ResManager.loadKDString("定量值从(>)",  "SrcGradeScoreRangeValidator_18", "scm-src-opplugin", new Object[0]);
		String s5=ResManager.loadKDString("考评得分至(≤)", "SrcGradeScoreRangeValidator_19", "scm-src-opplugin", new Object[0]);
		String s6=ResManager.loadKDString("定量值至(≤)",  "SrcGradeScoreRangeValidator_20", "scm-src-opplugin", new Object[0]);
		String s1=isExpertGrade?s3:s4;
		String s2=isExpertGrade?s5:s6;
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		if(rows.size() == 0){
			return;
		}
		// index is zero-based; the message prints index + 1, so the first row reads as row 1.
		int index =0;
		StringBuilder message = new StringBuilder();
		for(DynamicObject row:rows) {
			message.append(veryfyRange(row, field1, field2, index,s1,s2));
			index ++;
		}
		// Messages from every row are gathered first, so one failure result lists every bad row.
		if(StringUtils.isNotBlank(message.toString())) {
			getUnSuccedResult(context, message.toString());
		}

	}

	/**
	 * 校验开始值<结束值
	 * @param row
	 * @param scoreFrom
	 * @param scoreFromTo
	 * @param index
	 * @param title1
	 * @param title2
	 */
	private StringBuilder veryfyRange(DynamicObject row, String scoreFrom,String scoreFromTo,int index,String title1 ,String title2){
		StringBuilder sb = new StringBuilder();
		// Equal bounds also fail because from must be strictly less than to, e.g. from 60 and to
		// 60 is reported. A passing row returns an empty builder.
		if(row.getBigDecimal(scoreFrom).compareTo(row.getBigDecimal(scoreFromTo)) >= 0) {
			String s1=ResManager.loadKDString("行", "SrcGradeScoreRangeValidator_11", "scm-src-opplugin", new Object[0]);
			String s2=ResManager.loadKDString("应小于", "SrcGradeScoreRangeValidator_21", "scm-src-opplugin", new Object[0]);
			sb.append(s1).append(index + 1).append("：")
			.append(title1).append("(")
			.append(row.getBigDecimal(scoreFrom).setScale(4)).append(")")
			.append(s2)
			.append(title2).append("(")
			.append(row.getBigDecimal(scoreFromTo).setScale(4))
			.append(")")
			.append("\n");
		}
		return sb;
	}
}
