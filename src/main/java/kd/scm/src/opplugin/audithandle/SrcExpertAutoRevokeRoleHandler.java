/*
 * Hands the roles of an expert's linked user to PermissionServiceHelper.userAssignRole, unless
 * that user is still linked to another active expert. process stops with a log line when there is
 * no bill, no user, a user id of zero or below, another active expert, or no org. Otherwise it
 * builds a role list: a fixed role id first, then the roles read from the "expertrole" system
 * parameter, with duplicates removed. The list is keyed by the expert's org and passed in a single
 * call, and the log lines treat that call as the revoke. The call's result and any exception it
 * throws are only logged.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.expert.SrcExpertAuthHelper;
import kd.scm.src.opplugin.action.SrcExpertUserAuthAction;

/**
 * 自动处理专家关联用户的角色权限
 *
 * 业务条件: 专家已关联用户且已确定所属组织
 * 涉及角色: 专家角色 + 系统参数expertrole配置的角色
 * 特殊保护: 若该用户还关联其他有效专家，不处理
 */
public class SrcExpertAutoRevokeRoleHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;
    /**
     * Fixed role id that always heads the role list, whatever the system parameter returns.
     */
    private static final String SRC_ROLE_01_ID = "3OBJSGRGIT1X";

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getBillObj();
        if (billObj == null) {
            BizLog.log("SrcExpertAutoRevokeRoleHandler: billObj is null, skip.");
            return;
        }

        // 1. 获取专家关联用户
        DynamicObject user = billObj.getDynamicObject("user");
        if (user == null) {
            BizLog.log("SrcExpertAutoRevokeRoleHandler: SKIP_NO_USER, expert has no associated user.");
            return;
        }
        long userId = user.getLong("id");
        // An id of zero or below is treated as no real user, and no permission call is made.
        if (userId <= 0) {
            BizLog.log("SrcExpertAutoRevokeRoleHandler: SKIP_INVALID_USER_ID, userId=" + userId);
            return;
        }

        // 2. 检查该用户是否还关联其他有效专家（同一用户多专家场景）
        Object currentExpertPk = billObj.getPkValue();
        // The primary key may arrive as a Long or as another type; any other type goes through
        // toString, so the String "1024" becomes 1024L. Text that is not a number throws
        // NumberFormatException here, outside any try block.
        long currentExpertId = currentExpertPk instanceof Long
                ? (Long) currentExpertPk
                : Long.parseLong(currentExpertPk.toString());
        // Both the user id and the current expert id go to the helper; a true result leaves the
        // user's roles untouched.
        if (SrcExpertAuthHelper.hasOtherActiveExpert(userId, currentExpertId)) {
            BizLog.log("SrcExpertAutoRevokeRoleHandler: SKIP_OTHER_ACTIVE_EXPERT, userId=" + userId
                    + ", currentExpertId=" + currentExpertId);
            return;
        }

        // 3. 构建角色列表（专家角色 + 系统参数配置的额外角色）
        List<String> roleList = new ArrayList<>();
        roleList.add(SRC_ROLE_01_ID);
        // Reading the extra roles has its own guard. On any exception the list still holds the
        // fixed role, and the handler carries on with that role alone.
        try {
            SrcExpertUserAuthAction authAction = new SrcExpertUserAuthAction();
            List<String> extraRoles = authAction.getSysSrmRoleParam("expertrole");
            roleList.addAll(extraRoles);
        } catch (Exception e) {
            BizLog.log("SrcExpertAutoRevokeRoleHandler: GET_EXTRA_ROLES_FAIL, error=" + e.getMessage());
        }
        // distinct keeps first occurrences in their order, so a parameter that repeats the fixed
        // role turns [fixed, A, fixed] into [fixed, A].
        roleList = roleList.stream().distinct().collect(Collectors.toList());

        // 4. 获取专家所属组织
        long orgId = getOrgId(billObj);
        // The org is checked only after the roles are built; a missing org (0) ends the handler
        // before the permission service is called.
        if (orgId <= 0) {
            BizLog.log("SrcExpertAutoRevokeRoleHandler: SKIP_NO_ORG, cannot determine org for revoke.");
            return;
        }

        // 5. 调用 PermissionServiceHelper 处理用户角色
        try {
            // One entry maps the expert's org to the whole role list, so every role is handled in
            // that single org.
            Map<Long, List<String>> assignInfo = new HashMap<>(1);
            assignInfo.put(orgId, roleList);

            // Arguments are the user id, the "bos_org" dimension type, the org-to-roles map, null
            // and false.
            boolean result = PermissionServiceHelper.userAssignRole(
                    userId,
                    "bos_org",
                    assignInfo,
                    null,
                    false);

            // A false result and a thrown exception are both only logged; neither is passed on to
            // the caller.
            if (result) {
                BizLog.log("SrcExpertAutoRevokeRoleHandler: REVOKE_SUCCESS, userId=" + userId
                        + ", roles=" + roleList);
            } else {
                BizLog.log("SrcExpertAutoRevokeRoleHandler: REVOKE_FAIL_RETURN_FALSE, userId=" + userId
                        + ", roles=" + roleList);
            }
        } catch (Exception e) {
            BizLog.log("SrcExpertAutoRevokeRoleHandler: REVOKE_FAIL, userId=" + userId
                    + ", error=" + e.getMessage());
        }
    }

    /**
     * Returns the id of the expert's "org" reference, or 0 when that reference is empty, which
     * process reads as no org.
     */
    private long getOrgId(DynamicObject billObj) {
        DynamicObject org = billObj.getDynamicObject("org");
        if (org != null) {
            return org.getLong("id");
        }
        return 0L;
    }
}
