/*
 * Rejects a decision whose untaxed and taxed totals are both zero, unless the sourcing flow allows
 * zero prices or the project has no matching quote entries. verifyAmountNotEmpty first reads the
 * two totals from the bill. Only when both equal zero does it look up the flow parameter and then
 * query src_purlistf7. Failure is recorded by setting the message and clearing the success flag.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验“定标”的“定标未税总价”和“定标含税总价”不能都为0
 *
 */
public class SrcDecisionSumAmountValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        //校验“定标”的“定标未税总价”和“定标含税总价”不能都为0
        this.verifyAmountNotEmpty(context);
    }

    protected void verifyAmountNotEmpty(SrcValidatorData context) {
        BigDecimal sumTaxAmount = context.getBillObj().getBigDecimal("sumtaxamount");
        BigDecimal sumAmount = context.getBillObj().getBigDecimal("sumamount");
        // compareTo treats 0 and 0.00 as equal. A bill with taxed total 0 and untaxed total 5
        // passes with no further lookups.
        if (sumTaxAmount.compareTo(BigDecimal.ZERO) == 0 && sumAmount.compareTo(BigDecimal.ZERO) == 0) {
            long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
            long sourceFlowId = context.getBillObj().getLong("srctype.id");
            // 允许零报价时不校验
            boolean isAllowZeroPrice = PdsCommonUtils.object2Boolean(ExtParameterUtils.getExtParameterValueById(
                    "pds_flowconfig", sourceFlowId, "isAllowZeroPrice", "0", projectId));
            if (isAllowZeroPrice) {
                return;
            }
            // 未废标存在报价分录且未选择本次赠送
            QFilter qfilter = new QFilter("project", "=", projectId);
            qfilter.and("isdiscarded", "=", "0");
            qfilter.and("ispresent", "=", "0");
            // The error is raised only if at least one entry is neither discarded nor marked as
            // present for this project; with no such entry the zero totals are accepted.
            if (QueryServiceHelper.exists("src_purlistf7", qfilter.toArray())) {
                context.setMessage(ResManager.loadKDString("定标未税总价和定标含税总价不能都为0，请确认数量单价是否填写，如填写请点击综合计算或手工填写供应商中标金额后再提交。",
                        "SrcDecisionSumAmountValidator_1", "scm-src-opplugin", new Object[0]));
                context.setSucced(false);
            }

        }
    }
}
