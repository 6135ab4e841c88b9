/*
 * One add-supplier step; the facade looks up implementations by name and calls process with a
 * shared context.
 */
package kd.scm.src.opplugin.addsupplier;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcAddSupplierHandler extends IExtendPlugin {

    /**
     * 处理程序.
     *
     * @param context 上下文
     */
    void process(SrcAddSupplierContext context);
}
