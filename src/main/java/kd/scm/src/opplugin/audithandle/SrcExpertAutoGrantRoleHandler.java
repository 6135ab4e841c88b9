/*
 * Grants the expert role after an expert admission is audited. It checks that the bill exists,
 * that its status equals the audit value and that its linked user is enabled.
 * SrcExpertUserAuthAction.auth does the granting, and each skip, success and failure is written to
 * BizLog.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.opplugin.action.SrcExpertUserAuthAction;

/**
* 评审专家准入：审核通过后自动授权专家角色。
*/
public class SrcExpertAutoGrantRoleHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        DynamicObject billObj = context.getBillObj();

        // ============================================================
        // 前置校验：单据已审核
        // ============================================================
        if (billObj == null) {
            BizLog.log("SrcExpertAutoGrantRoleHandler: billObj is null, skip.");
            return;
        }
        String dataStatus = billObj.getString("status");
        // Any status other than the audit value, including null, ends processing before the user
        // is examined.
        if (!BillStatusEnum.AUDIT.getVal().equals(dataStatus)) {
            BizLog.log("SrcExpertAutoGrantRoleHandler: data_status is not AUDIT, skip. current=" + dataStatus);
            return;
        }

        // 前置校验：关联用户有效（enable=1）
        DynamicObject user = billObj.getDynamicObject("user");
        if (user == null) {
            BizLog.log("SrcExpertAutoGrantRoleHandler: SKIP_NO_USER, expert has no associated user.");
            return;
        }
        String userEnable = user.getString("enable");
        // Only an enable value of exactly "1" passes, and null or any other value skips granting.
        if (!"1".equals(userEnable)) {
            BizLog.log("SrcExpertAutoGrantRoleHandler: SKIP_USER_DISABLED, user enable=" + userEnable);
            return;
        }

        // 自动授权
        try {
            // A new action object is created on each call and given the whole expert bill.
            SrcExpertUserAuthAction authAction = new SrcExpertUserAuthAction();
            authAction.auth(billObj);
            BizLog.log("SrcExpertAutoGrantRoleHandler: AUTH_SUCCESS, userId=" + user.getPkValue());
        } catch (Exception e) {
            // 授权失败不抛异常，仅记录日志
            BizLog.log("SrcExpertAutoGrantRoleHandler: AUTH_FAIL, userId=" + user.getPkValue() + ", error=" + e.getMessage());
        }
    }
}
