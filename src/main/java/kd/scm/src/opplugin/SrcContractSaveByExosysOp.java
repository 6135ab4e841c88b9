/*
 * After the save transaction, handles only contracts whose systype is 3. For each one it runs a
 * before-extension and save, then submit, then audit, then an after-extension. Failures from any
 * step are collected per bill as billno:message text, and the ids of failed bills are gathered in
 * a set. Once all bills have been tried, the failed contracts are deleted from src_contract and a
 * single business exception carrying the combined messages is thrown. The whole batch then reports
 * failure even if other bills succeeded.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 寻源采购合同保存执行与引入 操作
 *
 */
public class SrcContractSaveByExosysOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Header, template, main-flow and sub-flow fields are loaded so the extensions and the
        // submit and audit operations below find them on the bill.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("systype");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("template");
        e.getFieldKeys().add("tmp_template.tmp_bizobject");
        e.getFieldKeys().add("tmp_template.tmp_component");
        e.getFieldKeys().add("tmp_template.tmp_template");
        e.getFieldKeys().add("tplentry.tmp_bizobject");
        e.getFieldKeys().add("tplentry.tmp_template");
        e.getFieldKeys().add("tplentry.srctplid");

        e.getFieldKeys().add("entrymainflow.biznode");
        e.getFieldKeys().add("entrymainflow.bizobject");
        e.getFieldKeys().add("entrymainflow.extobject");
        e.getFieldKeys().add("entrymainflow.isflowchart");
        e.getFieldKeys().add("entrymainflow.flowbillstatus");
        e.getFieldKeys().add("entrymainflow.flowbizstatus");

        e.getFieldKeys().add("entrysubflow.subbiznode");
        e.getFieldKeys().add("entrysubflow.subisaudit");
        e.getFieldKeys().add("entrysubflow.subbizobject");
        e.getFieldKeys().add("entrysubflow.subextobject");
        e.getFieldKeys().add("entrysubflow.subisflowchart");
        e.getFieldKeys().add("entrysubflow.subflowbillstatus");
        e.getFieldKeys().add("entrysubflow.subflowbizstatus");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Set<Long> unSuccessProjectId = new HashSet<>(8);
        StringBuilder message = new StringBuilder();
        DynamicObject[] billObjs = e.getDataEntities();

        List<DynamicObject> newBillObjs = new ArrayList<DynamicObject>();
        for (DynamicObject billObj : billObjs) {
            String systype = billObj.getString("systype");
            // Bills with any other or empty systype are left untouched by this plugin.
            if ("3".equals(systype))
                newBillObjs.add(billObj);
        }

        // With no systype 3 bill there is nothing to submit, and no exception is possible.
        if (newBillObjs.size() == 0) {
            return;
        }

        for (DynamicObject billObj : newBillObjs) {
            long projectId = SrmCommonUtil.getPkValue(billObj);
            String billno = billObj.getString("billno");
            try {
                // beforeHandle saves the bill after its extension runs, so the extension's changes
                // are stored before submit reads them.
                beforeHandle(billObj);
                OperationResult result = PdsCommonUtils.doOperation(billObj, "submit");
                if (null != result && result.isSuccess()) {
                    // Audit only runs when submit succeeded. If submit returns null, the result
                    // stays null, so neither audit nor the failure branch runs, and afterHandle
                    // still executes.
                    result = PdsCommonUtils.doOperation(billObj, "audit");
                }
                if (null != result && !result.isSuccess()) {
                    unSuccessProjectId.add(Long.valueOf(projectId));
                    StringBuilder errMsg = new StringBuilder();
                    // All error and validation messages are joined with a trailing tab each. For
                    // example, errors A and B give "A\tB\t", which is appended after "billno:".
                    for (int i = 0; i < result.getAllErrorOrValidateInfo().size(); i++) {
                        errMsg.append(result.getAllErrorOrValidateInfo().get(i).getMessage()).append('\t');
                    }

                    message.append(billno);
                    message.append(':');
                    message.append(errMsg);
                    // Skipping afterHandle keeps the after-extension from running on a contract
                    // that is about to be deleted.
                    continue;
                }
                //失败后续步骤不执行了
                afterHandle(billObj);
            } catch (Exception exception) {
                // An exception from any step, including the extensions or afterHandle, marks the
                // bill as failed, so even a bill already audited is deleted below.
                unSuccessProjectId.add(Long.valueOf(projectId));
                message.append(billno);
                message.append(':');
                message.append(exception.getMessage());
            }
        }

        if (unSuccessProjectId.size() > 0) {
            QFilter filter = new QFilter("id", "in", unSuccessProjectId);
            // Deletion happens before the throw, so failed contracts are removed while the
            // exception reports the batch as failed.
            DeleteServiceHelper.delete("src_contract", filter.toArray());
            throw new KDBizException(message.toString());
        }

    }

    private void beforeHandle(DynamicObject billObj) {
        // 执行前插件事件
        String extNumber = "ISrcContractSaveExoBeforeHandler";
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        ExtPluginFactory.executeExtplugin(extNumber, context, true);
        SaveServiceHelper.save(new DynamicObject[] { billObj });
    }

    private void afterHandle(DynamicObject billObj) {
        // 执行后插件事件
        String extNumber = "ISrcContractSaveExoAfterHandler";
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        ExtPluginFactory.executeExtplugin(extNumber, context, true);
    }

}
