/*
 * Blocks pushing a contract when the project has no quote entry that is both opened and carries a
 * winning result. validate hands off to verifyPushContract, which runs one existence query against
 * src_purlistf7 and reports failure through getUnSuccedResult.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 推送合同时校验是否存在中标供应商.
 *
 */
public class SrcDecisionPushContractValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        //校验是否存在分录： src_purlistf7
        //过滤器条件：分录状态=已开标，定标结果=中标
        verifyPushContract(context);

    }

    protected void verifyPushContract(SrcValidatorData context) {
        // The accepted result codes come from PdsParameterUtils, so which results count here is
        // decided by that helper.
        Set<String> resultValueSet = PdsParameterUtils.getResultValueSet();
        // The bill's own primary key is matched against project.id in the filter below.
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qFilters = new QFilter("project.id","=",projectId);
        qFilters.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        qFilters.and("result", "in", resultValueSet);
        // All three conditions must hold on the same row, and a single such row lets the push go
        // ahead.
        if (!QueryServiceHelper.exists("src_purlistf7", qFilters.toArray())) {
            this.getUnSuccedResult(context, ResManager.loadKDString("该项目不能创建签约单分录，请检查是否存在“分录状态=已开标，定标结果=中标”的报价单分录。",
                    "SrcDecisionPushContractValidator_0", "scm-src-opplugin", new Object[0]));
        }
    }

}
