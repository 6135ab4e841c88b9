/*
 * Rejects a bill whose evaluation result rows are missing or include a row with no grade. For
 * src_expertevaluate bills, the rows come from the src_evaluateresult component data; any other
 * bill is checked on its own entryentity. At most one of the two messages is produced, because the
 * grade check runs only when rows exist.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验考评结果及考评等级不能为空
 * 
 * 
 */
public class SrcEvaluateResultValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        StringBuilder sb = new StringBuilder();
        DynamicObject billObj = context.getBillObj();
        // 如果是src_expertevaluate，则取src_evaluateresult子流程下的页面实体
        if (billObj.getDataEntityType().getName().equals("src_expertevaluate")) {
            // From here on billObj refers to the component data, so the row check below reads that
            // component's entries.
            billObj = ComponentUtils.getCompDataFromDB(billObj, "src_evaluateresult");
        }

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            sb.append(ResManager.loadKDString("考评结果不能为空，请先下达考评任务并评分。", "SrcEvaluateResultValidator_0",
                    "scm-src-opplugin", new Object[0]));
        }
        else {
            // A grade id of 0 counts as no grade, and one such row is enough to fail.
            boolean hasUngradedRow = rows.stream().anyMatch(e -> e.getLong("grade.id") == 0L);
            if (hasUngradedRow) {
                sb.append(ResManager.loadKDString("考评等级不能为空，请先评分或手工维护考评等级。", "SrcEvaluateResultValidator_1",
                        "scm-src-opplugin", new Object[0]));
            }
        }

        if (sb.length() > 0) {
            context.setMessage(sb.toString());
            context.setSucced(false);
        }
    }

}
