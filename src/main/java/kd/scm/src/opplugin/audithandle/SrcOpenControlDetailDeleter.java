/*
 * Deletes the encrypted, supplier-encrypted and bid-open details for the bill's project when that
 * project has open control enabled.
 */
package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.opencontrol.PdsOpenControlUtils;

/**
 * <p>开标控制明细删除处理器 <br>
 * 项目启用开标控制时删除相关的开标控制明细<br>
 */
public class SrcOpenControlDetailDeleter implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        
        // The flag is read through the bill's projectf7 reference; a false flag leaves all details
        // in place.
        if(!context.getBillObj().getDynamicObject("projectf7").getBoolean("isopencontrol")) {
            return;
        }
        
        //删除加密明细
        PdsOpenControlUtils.deleteEncryptDetail(context);
        PdsOpenControlUtils.deleteSupEncryptDetail(context);
        PdsOpenControlUtils.deleteBidOpenDetail(context, null);
    }

}
