/*
 * Checks each entry row of a grading bill so that its lower bound is strictly below its upper
 * bound, and reports all failing rows in one combined message. Expert grade bills (entity
 * src_expertgrade) are always checked, on their score fields; other bills are checked only when
 * property is "1", on their value fields. validate chooses the field names and localized titles,
 * calls verifyRange once per row, and passes any non-blank text to getUnSuccedResult.
 */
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
		// The entity name is tested first, so for src_expertgrade the property field is never
		// read.
		boolean isPropertyQty = "src_expertgrade".equals(billObj.getDataEntityType().getName()) ? true
				: "1".equals(billObj.getString("property"));
		if(!isPropertyQty){
			return;
		}

		boolean isExpertGrade="src_expertgrade".equals(billObj.getDataEntityType().getName());
		// Expert grade bills compare the score fields and all other bills compare the value
		// fields; the labels fromTitle and toTitle follow the same choice.
		String fromField = isExpertGrade?"scorefrom":"valuefrom";
		String toField = isExpertGrade? "scoreto":"valueto";
		String expertScoreFromLabel=ResManager.loadKDString("考评得分从(>)", "SrcGradeScoreRangeValidator_17", "scm-src-opplugin", new Object[0]);
		String valueFromLabel=ResManager.loadKDString("定量值从(>)",  "SrcGradeScoreRangeValidator_18", "scm-src-opplugin", new Object[0]);
		String expertScoreToLabel=ResManager.loadKDString("考评得分至(≤)", "SrcGradeScoreRangeValidator_19", "scm-src-opplugin", new Object[0]);
		String valueToLabel=ResManager.loadKDString("定量值至(≤)",  "SrcGradeScoreRangeValidator_20", "scm-src-opplugin", new Object[0]);
		String fromTitle=isExpertGrade?expertScoreFromLabel:valueFromLabel;
		String toTitle=isExpertGrade?expertScoreToLabel:valueToLabel;
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		// A bill with no entry rows has nothing to compare and passes.
		if(rows.size() == 0){
			return;
		}
		// index is zero-based; verifyRange adds 1 so the message shows rows starting from 1.
		int index =0;
		StringBuilder message = new StringBuilder();
		for(DynamicObject row:rows) {
			message.append(verifyRange(row, fromField, toField, index,fromTitle,toTitle));
			index ++;
		}
		if(StringUtils.isNotBlank(message.toString())) {
			getUnSuccedResult(context, message.toString());
		}

	}

	/**
	 * 校验开始值<结束值
	 * @param row
	 * @param scoreFromField
	 * @param scoreToField
	 * @param index
	 * @param fromTitle
	 * @param toTitle
	 */
	private StringBuilder verifyRange(DynamicObject row, String scoreFromField,String scoreToField,int index,String fromTitle ,String toTitle){
		StringBuilder sb = new StringBuilder();
		// Equal bounds also fail: from 10 and to 10 gives compareTo 0 and produces a message line,
		// while from 5 and to 10 gives -1 and an empty builder.
		if(row.getBigDecimal(scoreFromField).compareTo(row.getBigDecimal(scoreToField)) >= 0) {
			String rowLabel=ResManager.loadKDString("行", "SrcGradeScoreRangeValidator_11", "scm-src-opplugin", new Object[0]);
			String lessThanLabel=ResManager.loadKDString("应小于", "SrcGradeScoreRangeValidator_21", "scm-src-opplugin", new Object[0]);
			// For the first row with from 10 and to 5, the line reads 行1：, then
			// fromTitle(10.0000), then 应小于, then toTitle(5.0000), then a newline, so several
			// failing rows stack one per line.
			sb.append(rowLabel).append(index + 1).append("：")
			.append(fromTitle).append("(")
			.append(row.getBigDecimal(scoreFromField).setScale(4)).append(")")
			.append(lessThanLabel)
			.append(toTitle).append("(")
			.append(row.getBigDecimal(scoreToField).setScale(4))
			.append(")")
			.append("\n");
		}
		// A valid row returns an empty builder, so appending it in validate adds nothing.
		return sb;
	}
}
