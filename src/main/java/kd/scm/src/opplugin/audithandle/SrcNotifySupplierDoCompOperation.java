/*
 * Looks up the bill to notify through PdsNoticeSupUtil, using the current bill id and entity id,
 * and runs the current operation key on that bill.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsNoticeSupUtil;

public class SrcNotifySupplierDoCompOperation implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = PdsNoticeSupUtil.getNotifyBillObj(context.getBillId(), context.getEntityId());
        // When no bill to notify is found, no operation runs.
        if(null != billObj) {
            PdsCommonUtils.doOperation(billObj, context.getOperationKey());
        }
    }
    
}
