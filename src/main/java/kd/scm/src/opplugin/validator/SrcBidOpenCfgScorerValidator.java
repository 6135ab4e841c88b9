/*
 * Checks the scoring-setup entry of several config bills. The entry must not be empty, and every
 * row needs a scheme. When scorer checking is enabled, every row also needs at least one scorer or
 * qualification reviewer. Whether scorers are checked depends on the entity type: aptitude configs
 * read the project's aptitudetype, evaluate configs read the project's scoretype, and other bills
 * read their own scoretype and isbizscore. All row messages are joined and reported in one
 * getUnSuccedResult call.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 竞价方式配置保存、提交前校验
 */
public class SrcBidOpenCfgScorerValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        if (null == billObj) {
            return;
        }
        boolean isCheckScorer = true;
        boolean isbizscore = false;
        
        // 资审配置按资审方式判断是否校验资审人员
        if (billObj.getDataEntityType().getName().equals("src_aptitudeconfig")
            || billObj.getDataEntityType().getName().equals("src_aptitudeconfig2")) {
            if ("2".equals(billObj.getString("projectf7.aptitudetype"))) {
                isCheckScorer = false;
            }
        } else if (billObj.getDataEntityType().getName()
            .equals("src_evaluateconfig")) {
            if ("2".equals(
                billObj.getString("projectf7.scoretype"))) {
                isCheckScorer = false;
            }
        } else {
            if ("2".equals(billObj.getString("scoretype"))) {
                isCheckScorer = false;
            }
            // isbizscore is only read for the other bills. For aptitude and evaluate configs it
            // stays false, so base-type "2" rows there always skip the scorer check.
            isbizscore = billObj.getBoolean("isbizscore");
        }
        DynamicObjectCollection rows = context.getBillObj()
            .getDynamicObjectCollection("entryentity");
        // An empty entry fails at once and returns, so no row messages are built.
        if (rows == null || rows.size() == 0) {
            getUnSuccedResult(context, ResManager.loadKDString("评分设置分录不能为空。",
                "SrcBidOpenCfgScorerValidator_5",
                "scm-src-opplugin", new Object[] {}));
            return;
        }
        StringBuilder message = new StringBuilder();
        int index = 0;
        String scorerLabel;
        // The label inside the message depends on the context's business object. Only the bid-open
        // and evaluate configs say "judges", and every other bill says "qualification reviewers".
        if (Objects.equals(context.getBizObject(), "src_bidopen_config")
            || Objects.equals(context.getBizObject(), "src_evaluateconfig")) {
            scorerLabel = ResManager.loadKDString("评委", "SrcBidOpenCfgScorerValidator_1",
                "scm-src-opplugin", new Object[] {});
        } else {
            scorerLabel = ResManager.loadKDString("资审人员", "SrcBidOpenCfgScorerValidator_2",
                "scm-src-opplugin", new Object[] {});
        }
        for (DynamicObject row : rows) {
            index++;
            // The scheme check runs for every row, whatever isCheckScorer is. Because of this, the
            // continue below never skips it.
            if(null == row.get("scheme")){
                message.append(String.format(ResManager.loadKDString(
                        "第%1$s行的方案不能为空。",
                        "SrcBidOpenCfgScorerValidator_6", "scm-src-opplugin", new Object[] {}),
                        index));
            }
            if (isCheckScorer) {
                String indextype = row.getString("indextype.basetype");
                // 基本项目且详细项目为否时，评委可为空--若为是的时候，按详细要求走
                if ("2".equals(indextype) && !isbizscore) {
                    continue;
                }
                DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
                if (CollectionUtils.isEmpty(scorers)) {
                    message.append(String.format(ResManager
                        .loadKDString("第%1$s行的%2$s不能为空。",
                            "SrcBidOpenCfgScorerValidator_3",
                            "scm-src-opplugin", new Object[] {}),
                        index, scorerLabel));
                }
            }
        }
        if (StringUtils.isNotBlank(message.toString())) {
            getUnSuccedResult(context, message.toString());
        }
    }
}
