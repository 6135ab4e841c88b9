/*
 * Checks that the score or value bands in entryentity are contiguous, with each row's upper bound
 * equal to the previous row's lower bound. It applies to src_expertgrade bills, using scorefrom
 * and scoreto, and to other bills whose property is "1", using valuefrom and valueto; anything
 * else returns at once. validate loops from the second row on and asks verifyRange for a message
 * fragment for each pair. It sets failure if any fragment is non-blank.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 除了第一行, 本行的`考评得分/定量值至`应等于上一行的`考评得分/定量值从`, 否则视为非法.
 * 
 */
public class SrcGradeScoreContinueValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        boolean isPropertyQty = "src_expertgrade".equals(billObj.getDataEntityType().getName())
                || "1".equals(billObj.getString("property"));
        if (!isPropertyQty) {
            return;
        }
        // Field names and labels are chosen once here, so verifyRange works the same for both
        // entity types.
        boolean isExpertGrade = "src_expertgrade".equals(billObj.getDataEntityType().getName());
        // 数字
        String fromField = isExpertGrade ? "scorefrom" : "valuefrom"; 
        String toField = isExpertGrade ? "scoreto" : "valueto"; 
        // 文本
        String expertScoreFromLabel = ResManager.loadKDString("考评得分从(>)", "SrcGradeScoreContinueValidator_20", "scm-src-opplugin", new Object[0]);
        String valueFromLabel = ResManager.loadKDString("定量值从(>)", "SrcGradeScoreContinueValidator_21", "scm-src-opplugin", new Object[0]);
        String expertScoreToLabel = ResManager.loadKDString("考评得分至(≤)", "SrcGradeScoreContinueValidator_22", "scm-src-opplugin", new Object[0]);
        String valueToLabel = ResManager.loadKDString("定量值至(≤)", "SrcGradeScoreContinueValidator_23", "scm-src-opplugin", new Object[0]);
        
        String fromTitle = isExpertGrade ? expertScoreFromLabel : valueFromLabel;
        String toTitle = isExpertGrade ? expertScoreToLabel : valueToLabel;
        
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if(rows.size() == 0) {
            return;
        }
        // index is the current row's position, so the previous row is rows.get(index - 1). The
        // first row has no predecessor and is never checked itself.
        int index = 0;
        StringBuilder  message = new StringBuilder();
        for (DynamicObject row : rows) {
            if(index > 0) {
                StringBuilder build = this.verifyRange(row, rows.get(index - 1), fromField, toField,  index, toTitle, fromTitle);
                message.append(build);
            }
            index++;
        }
        if (StringUtils.isNotBlank(message.toString())) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }
    
    /**
     * Returns an empty builder when the bounds match, and compareTo ignores scale, so 80 and
     * 80.0000 match. For example, if the previous row's from is 80 and this row's to is 75, at
     * index 1 it yields a line starting 行2 that quotes 75.0000 and 80.0000 with the given labels.
     */
    private StringBuilder verifyRange(DynamicObject row, DynamicObject preRow, 
            String scoreFromField,  String scoreToField ,int index ,String toTitle, String fromTitle) {
        StringBuilder sb = new StringBuilder();
        if (row.getBigDecimal(scoreToField).compareTo(preRow.getBigDecimal(scoreFromField)) != 0) {
            String rowLabel = ResManager.loadKDString("行", "SrcGradeScoreContinueValidator_13", "scm-src-opplugin", new Object[0]);
            String thisRowLabel = ResManager.loadKDString("本行的", "SrcGradeScoreContinueValidator_14", "scm-src-opplugin", new Object[0]);
            String shouldEqualPreRowLabel = ResManager.loadKDString("应等于上一行的", "SrcGradeScoreContinueValidator_24", "scm-src-opplugin", new Object[0]);
            sb.append(rowLabel).append(index + 1).append("：").append(thisRowLabel)
            .append(toTitle).append("(").append(row.getBigDecimal(scoreToField).setScale(4)).append(")")
            .append(shouldEqualPreRowLabel)
            .append(fromTitle).append("(").append(preRow.getBigDecimal(scoreFromField).setScale(4)).append(")")
            .append("\n");
        }
        return sb;
    }
}
