/*
 * Runs when a sourcing project (src_project) is audited, and either dispatches the follow-up work
 * or does it in-process. process looks up the task config numbered "srcprojectaudit". When the
 * config exists, it packs the bill id and config id into a PurDataHandleArgs, turns that into JSON
 * and hands it to doDispatchService. Without a config, it submits and audits the project directly,
 * reloads it, and calls autoPublish. autoPublish splits the auto-publish projects into quote-only,
 * tender-only and both groups, and creates the matching bills.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tx.ec.consumer.ECServiceHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcPurlistAutoAuditUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTaskDataUtil;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * 寻源项目审核任务
 */
public class SrcProjectAuditTaskHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * 处理方法
     *
     * @param context
     */
    @Override
    public void process(ExtPluginContext context) {
        Long billId = context.getBillId();
        String configNumber = "srcprojectaudit";
        // Whether this config row exists decides between the two paths below. A null result means
        // the work runs synchronously in this handler.
        DynamicObject config = SrcTaskDataUtil.getTaskConfigObj(configNumber);
        if (null != config) {
            Long configId = config.getLong("id");
            PurDataHandleArgs purDataHandleArgs = new PurDataHandleArgs();
            purDataHandleArgs.setSourceBillType(configNumber);
            purDataHandleArgs.setTaskConfigId(configId);
            purDataHandleArgs.setSourceBillId(billId.toString());
            purDataHandleArgs.setSourceBillResultFiled("");
            purDataHandleArgs.setSourceBillkey("src_project");
            // 是否新增组织间任务
            purDataHandleArgs.setCreateNewTask(true);
            // The args travel as a JSON string because the dispatch parameter carries them as the
            // single value under "dataHandleArgs".
            String dataHandleArgs = SerializationUtils.toJsonString(purDataHandleArgs);
            doDispatchService(context, dataHandleArgs);
        } else {
            // Capacity 1 because exactly one bill is submitted and audited.
            List<Long> idList = new ArrayList<>(1);
            idList.add(billId);
            // 提交并审核寻源项目
            SrcPurlistAutoAuditUtil.submitThenAudit(idList);
            // 获取寻源项目
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, "src_project");
            // 自动创建报价单、投标单
            this.autoPublish(billObj);
        }
    }

    /**
     * 自动创建报价单/投标单
     *
     * @param obj
     */
    public void autoPublish(DynamicObject obj) {

        // Narrows the input to projects set for auto publishing. The three filters below split
        // that set, and each group gets its own bill creation.
        DynamicObject[] autoPublishObj = SrcBidCompTplUtil.getAutoPublishObjs(new DynamicObject[]{obj});
        //仅自动创建报价单
        DynamicObject[] onlyCreateQuoObjs = SrcBidCompTplUtil.getOnlyCreateQuoObjs(autoPublishObj);
        SrcQuoteUtil.createQuoteBill(onlyCreateQuoObjs, null);
        //仅自动创建投标单
        DynamicObject[] onlyCreateTenderObjs = SrcBidCompTplUtil.getOnlyCreateTenderObjs(autoPublishObj);
        // The boolean is true for tender-only projects and false for projects that get both bills
        // below.
        SrcTenderUtil.createTenderBill(onlyCreateTenderObjs, true, null);
        //自动创建投/报标单
        DynamicObject[] allCreateObjs = SrcBidCompTplUtil.getAllCreateObjs(autoPublishObj);
        // Guarded by length, unlike the two single-bill calls above, so neither creator runs when
        // no project needs both bills.
        if (allCreateObjs.length > 0) {
            SrcQuoteUtil.createQuoteBill(allCreateObjs, null);
            SrcTenderUtil.createTenderBill(allCreateObjs, false, null);
        }
    }

    /**
     * 分发服务，处理数据
     *
     * @param context
     * @param dataHandleArgs
     */
    private void doDispatchService(ExtPluginContext context, String dataHandleArgs) {
        CommonParam param = new CommonParam();
        // dataHandleArgs carries the JSON built in process. The event key names the handler the
        // dispatched service should run.
        param.put("dataHandleArgs", dataHandleArgs);
        param.put("event", "srcProjectAuditAuto");
        // The entity type and the one-element id list tie the dispatched call to the bill being
        // audited.
        IDataEntityType entityType = context.getBillObj()
                .getDataEntityType();
        List<Long> businessIds = new ArrayList<>();
        businessIds.add(context.getBillId());
        try {
            // Calls the service SrcKDTXService of app src in cloud scm, routed to the scm
            // database.
            ECServiceHelper.execute("scm", "src", "SrcKDTXService", param, new DBRoute("scm"),
                    entityType, businessIds, true);
        } catch (Exception e) {
            // Any dispatch failure is rethrown as a business exception carrying only the message
            // text, so the audit operation fails instead of finishing silently.
            throw new KDBizException("###auto task ECexception:" + e.getMessage());
        }
    }
}
