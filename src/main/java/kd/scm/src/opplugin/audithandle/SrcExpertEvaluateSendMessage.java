/*
 * Runs the "sendevaluatemsg" operation on the current bill through PdsCommonUtils.doOperation;
 * this handler itself reads and changes no data.
 */
package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <p>供应商专家评估[审核/取消审核]处理器<br>
 * 发送专家调整信息的消息通知<br>
 */
public class SrcExpertEvaluateSendMessage implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        PdsCommonUtils.doOperation(context.getBillObj(), "sendevaluatemsg");
    }

}
