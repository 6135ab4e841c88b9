/*
 * Tells whether a project's win rule awards by order ratio by reading the project's
 * src_compare_config row, which shares the project id, and its winrule's isorderratio flag. A
 * missing config or rule means no check.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Win-rule (中标原则) helpers.
 */
public class SrcWinruleUtils {

    /**
     * True when the project's win rule (src_compare_config of the project, winrule) awards by the
     * order-ratio matrix (the rule's isorderratio flag), so shares and quantities of the decision
     * are checked against it.
     */
    public static boolean isNeedValidateOrderRatio(long projectId) {
        // The config is loaded by the project id itself, so config and project share one pk.
        DynamicObject cfgObj = BusinessDataServiceHelper.loadSingle(projectId, "src_compare_config");
        DynamicObject winRule = cfgObj == null ? null : cfgObj.getDynamicObject("winrule");
        return winRule != null && winRule.getBoolean("isorderratio");
    }
}
