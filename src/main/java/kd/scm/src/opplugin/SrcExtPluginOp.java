/*
 * Fires extension handlers after an operation's transaction ends. For each bill it builds an
 * ExtPluginContext through buildContext and runs the handlers registered under the entity name
 * joined to the operation key. Other code can call buildContext to get the same context shape.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * Runs, for each bill of the operation, the extension handlers registered under {@code <entity>_<operation>}; a
 * handler that throws or leaves the context failed stops the rest and fails the operation with its message.
 */
public class SrcExtPluginOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            String entity = bill.getDataEntityType().getName();
            // The stored copy is preferred so handlers see the saved state; the operation's own
            // copy is used only when nothing is stored under that pk.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity);
            ExtPluginContext context = buildContext(stored == null ? bill : stored, entity, e.getOperationKey());
            // The key is the entity and operation joined with an underscore, e.g. tnd_quotebill
            // and audit give "tnd_quotebill_audit".
            ExtPluginFactory.executeExtplugin(entity + "_" + e.getOperationKey(), context, false);
            if (!context.isSucced()) {
                // Throwing ends the loop at the first failing bill, so later bills' handlers do
                // not run.
                throw new KDBizException(context.getMessage());
            }
        }
    }

    /** The context of an operation's bill: the bill, its id, its project (else the bill itself), entity, operation. */
    public static ExtPluginContext buildContext(DynamicObject bill, String entity, String operationKey) {
        // A bill without a project field value is treated as its own project, so for a project
        // bill the project id equals the bill id.
        DynamicObject project = bill.getDynamicObject("project");
        if (project == null) {
            project = bill;
        }
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(bill);
        context.setBillId(SrmCommonUtil.getPkValue(bill));
        context.setProjectObj(project);
        context.setProjectId(SrmCommonUtil.getPkValue(project));
        context.setEntityId(entity);
        context.setOperationKey(operationKey);
        return context;
    }
}
