/*
 * Allows an expert profile change only when the matching src_expert record is audited, enabled and
 * linked to an enabled user. validate skips a null bill or one whose key is not positive. It then
 * runs one existence query with all four conditions and reports failure through getUnSuccedResult.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcExpertChangeValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        if (billObj == null) {
            return;
        }
        // The key is converted with object2Long, and a non-positive result returns with no check,
        // so such bills pass.
        long expertId = PdsCommonUtils.object2Long(billObj.getPkValue());
        if (expertId <= 0) {
            return;
        }
        QFilter stateFilter = new QFilter("id", "=", expertId)
                .and("status", "=", BillStatusEnum.AUDIT.getVal())
                .and("enable", "=", "1")
                .and("user.enable", "=", "1");

        if (!QueryServiceHelper.exists("src_expert", stateFilter.toArray())) {
            this.getUnSuccedResult(context, ResManager.loadKDString("只有已审核、已启用且人员状态可用的专家资料才允许发起变更。"
                    , "SrcExpertChangeValidator_0", "scm-src-opplugin", new Object[0]));
            return;
        }
    }
}
