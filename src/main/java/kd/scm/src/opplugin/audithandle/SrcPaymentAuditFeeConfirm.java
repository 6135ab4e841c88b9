/*
 * Runs the fee-confirm handler with the current payment bill set as the context's project object.
 */
package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.bizurge.SrcBizUrgeFeeConfirm;

/**
 * <p>缴费单据审核处理器<br>
 * 调用催办费用确认处理<br>
 */
public class SrcPaymentAuditFeeConfirm implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        SrcBizUrgeFeeConfirm handler = new SrcBizUrgeFeeConfirm();
        //以当前单据作为项目对象
        context.setProjectObj(context.getBillObj());
        handler.process(context);
    }

}
