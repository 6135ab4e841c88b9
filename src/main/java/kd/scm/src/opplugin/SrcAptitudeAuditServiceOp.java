/*
 * Runs the qualification audit through extension plugins. Inside the operation transaction, each
 * bill is wrapped in its own ExtPluginContext and the plugins registered under this class's simple
 * name run. After the transaction ends, a fresh context is built for each bill and the plugins
 * registered under the ISrcAptitudeAuditAfterHandler name run. The two phases share no state. Each
 * context carries the bill, its primary key as project id, its entity name and the operation key.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.opplugin.audithandle.ISrcAptitudeAuditAfterHandler;

/**
 * 资质审核操作
 */
public class SrcAptitudeAuditServiceOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // The template entry fields are loaded so plugins can read the component, business object
        // and template of each row.
        List<String> fields = args.getFieldKeys();
        fields.add("project");
        fields.add("suppliertype");
        fields.add("aptitudetype");
        fields.add("managetype");
        fields.add("tendertype");
        fields.add("tplentry");
        fields.add("tplentry.tmp_component");
        fields.add("tplentry.tmp_bizobject");
        fields.add("tplentry.tmp_template");
        fields.add("tplentry.srctplid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            ExtPluginContext context = new ExtPluginContext();
            context.setBillObj(billObj);
            // The bill's own primary key is stored as the project id.
            context.setProjectId(SrmCommonUtil.getPkValue(billObj));
            context.setEntityId(billObj.getDataEntityType().getName());
            context.setOperationKey(args.getOperationKey());
            doAuditOperation(context);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            ExtPluginContext context = new ExtPluginContext();
            context.setBillObj(billObj);
            context.setProjectId(SrmCommonUtil.getPkValue(billObj));
            context.setEntityId(billObj.getDataEntityType().getName());
            context.setOperationKey(args.getOperationKey());
            afterAuditHandle(context);
        }
    }

    private void afterAuditHandle(ExtPluginContext context) {
        // The plugin key is the literal interface simple name, ISrcAptitudeAuditAfterHandler.
        ExtPluginFactory.executeExtplugin(ISrcAptitudeAuditAfterHandler.class.getSimpleName(), context, true);
    }

    /**
     * 执行所有资审的实现类
     */
    private void doAuditOperation(ExtPluginContext context) {
        // The plugin key is SrcAptitudeAuditServiceOp, so implementations register under this
        // class name.
        ExtPluginFactory.executeExtplugin(SrcAptitudeAuditServiceOp.class.getSimpleName(), context, true);
    }
}
