/*
 * On audit of an open application, opens the project by the application's open type through
 * SrcBidOpenFacade.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
* 开标申请审核时，按开标方式自动开标
*/
public class SrcBidOpenApplyAudit implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getBillObj();
        ExtPluginContext result = SrcBidOpenFacade.autoOpenByOpenType(billObj.getString("srcbilltype"),
                billObj.getLong("project.id"), billObj.getString("opentype"), null);
        // The facade's success flag and message are copied back so the calling operation sees the
        // outcome.
        context.setSucced(result.isSucced());
        context.setMessage(result.getMessage());
    }

}
