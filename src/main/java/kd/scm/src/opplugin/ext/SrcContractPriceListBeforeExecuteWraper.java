package kd.scm.src.opplugin.ext;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * The extension that runs before the contract price-list operation's transaction (SrcContractPriceListOp); it
 * is registered under this type's simple name, and nothing runs when none is.
 */
public interface SrcContractPriceListBeforeExecuteWraper extends IExtendPlugin {

    /**
     * Runs before the transaction with the operation plug-in and its event (it may cancel the operation).
     */
    void excute(AbstractOperationServicePlugIn plugin, BeforeOperationArgs args);
}
