/*
 * Operation plugin whose behaviour comes from extension plugins looked up by simple class name:
 * one optional before-execute wrapper and any number of validators. Its own work is only loading
 * the price-list entry fields.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.opplugin.ext.SrcContractPriceListBeforeExecuteWraper;
import kd.scm.src.opplugin.ext.SrcContractPriceListValidator;

/**
 * 采购合同-->价格清单 操作插件
 */
public class SrcContractPriceListOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Entry ids, sequence, price-list and source-list references, supplier and due date are
        // loaded so the extension wrapper and validators can read them without extra queries.
        fieldKeys.add("id");
        fieldKeys.add("entryentity.id");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.pricelistno");
        fieldKeys.add("entryentity.pricelistid");
        fieldKeys.add("entryentity.suppliertype");
        fieldKeys.add("entryentity.supplier");
        fieldKeys.add("entryentity.supplier_id");
        fieldKeys.add("entryentity.sourcelistno");
        fieldKeys.add("entryentity.sourcelistid");
        fieldKeys.add("entryentity.duedate");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        SrcContractPriceListBeforeExecuteWraper wraper = ExtPluginFactory
                .getInstance().getExtPluginInstance(SrcContractPriceListBeforeExecuteWraper.class.getSimpleName());
        // When no wrapper is registered the pre-transaction step is skipped without error. When
        // one is registered, it receives this plugin and the event args.
        if (null != wraper)
            wraper.excute(this, e);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = ExtPluginFactory.getInstance()
                .getExtPluginInstances(SrcContractPriceListValidator.class.getSimpleName());
        // Each registered validator instance is added in the order the factory returns them, and
        // an empty list adds none.
        for (AbstractValidator validator : validators) {
            e.addValidator(validator);
        }
    }
}
