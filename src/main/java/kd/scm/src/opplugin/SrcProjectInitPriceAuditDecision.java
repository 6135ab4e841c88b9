package kd.scm.src.opplugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Audit audits the decision node. Unaudit unaudits the contract node, then, unless that failed, the
 * decision node. Any other operation key does nothing.
 */
public class SrcProjectInitPriceAuditDecision implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        OperationResult result = null;
        if ("audit".equals(context.getOperationKey())) {

            result = PdsCommonUtils.auditCurrentNode(context.getProjectId(), context.getProjectObj(),
                    "src_decision");

        } else if ("unaudit".equals(context.getOperationKey())) {

            // unaudit the contract before the decision
            result = PdsCommonUtils.unAuditCurrentNode(context.getProjectId(), context.getProjectObj(),
                    "src_contract");
            if (null == result || result.isSuccess()) {
                result = PdsCommonUtils.unAuditCurrentNode(context.getProjectId(), context.getProjectObj(),
                        "src_decision");
            }

        }
        // A failed result is thrown with the message built from its errors. A null result, from an
        // unmatched key, passes.
        if (null != result && !result.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            PdsCommonUtils.buildOpErrorMessage(result, sb);
            throw new KDBizException(sb.toString());
        }
    }

}
