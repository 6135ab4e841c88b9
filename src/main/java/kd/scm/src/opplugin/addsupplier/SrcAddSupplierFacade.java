/*
 * Entry points for adding suppliers to a sourcing bill: each method writes its arguments into the
 * context, runs the handlers registered under a handler class's simple name, and returns any
 * result they left there. Handlers run in the order the plugin factory returns them and share one
 * context, so a later handler sees what an earlier one set. Every call here passes false for
 * continuing after failure, so once the context reports failure the remaining handlers are
 * skipped. Each run logs one summary line with per-handler timing.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 添加供应商门面类
 */
@SdkPublic
public class SrcAddSupplierFacade {

    private static Log logger = LogFactory.getLog(SrcAddSupplierFacade.class);

    /**
     * 补充供应商
     *
     * @param billObj 单据动态实体
     */
    public static void addSupplier(DynamicObject billObj) {
        // A fresh context per call, so no state from earlier additions carries over.
        SrcAddSupplierContext context = new SrcAddSupplierContext();
        context.setBillObj(billObj);
        executeExtplugin(SrcAddSupplierHandler.class.getSimpleName(), context, false);
    }

    /**
     * 创建投标单相关数据
     *
     * @param context 添加供应商上下文
     */
    public static DynamicObject createTenderSupplier(SrcAddSupplierContext context, long projectId, long packageId,
        long supplierId) {
        context.setProjectId(projectId);
        context.setPackageId(packageId);
        context.setSupplierId(supplierId);
        executeExtplugin(SrcAddSupplierCreateTenderSupplier.class.getSimpleName(), context, false);
        // Returns whatever row is in the context after the run, which can be one from an earlier
        // call if no handler set it.
        return context.getTenderSupObj();
    }

    /**
     * 创建邀请单相关数据
     *
     * @param context       添加供应商上下文
     * @param projectId     项目ID
     * @param tenderSupObjs 投标供应商动态实体列表
     */
    public static void createInviteSupplier(SrcAddSupplierContext context, long projectId,
        List<DynamicObject> tenderSupObjs) {
        context.setProjectId(projectId);
        context.setTenderSupObjs(tenderSupObjs);
        executeExtplugin(SrcAddSupplierCreateInviteSupplier.class.getSimpleName(), context, false);
    }

    /**
     * 创建采购清单数据
     *
     * @param context       添加供应商上下文
     * @param purlistCompMap key:采购清单标的分录ID   value:标的分录行
     * @param compMap key:组件值   value:组件表头数据
     * @param billId        单据id
     * @param turns         当前轮次
     * @param purlistId     原始标的_分录行ID
     * @param supplierId    供应商标识
     * @param entityname    实体名称
     * @return 组件数据
     */
    public static DynamicObject createPurlistEntry(SrcAddSupplierContext context,
            Map<String, DynamicObject> purlistCompMap, Map<String, DynamicObject> compMap, long billId,
            String turns, long purlistId, long supplierId, String entityname) {
        // All arguments are stored before the run because the handler reads them from the context,
        // not from parameters.
        context.setPurlistCompMap(purlistCompMap);
        context.setCompMap(compMap);
        context.setBillId(billId);
        context.setTurns(turns);
        context.setPurlistId(purlistId);
        context.setSupplierId(supplierId);
        context.setEntityname(entityname);
        executeExtplugin(SrcAddSupplierCreatePurlistEntry.class.getSimpleName(), context, false);
        return context.getCompObj();
    }

    /**
     * 设置值
     *
     * @param context  上下文
     * @param sourceObj 待设置的数据源分录
     * @param targetObj 要拷贝到的分录行
     * @param properties 当前元数据属性
     */
    public static void setEntryValue(SrcAddSupplierContext context, DynamicObject sourceObj, DynamicObject targetObj,
        DataEntityPropertyCollection properties) {
        // Source, target and properties are overwritten on each call; the purlist-entry handler
        // calls this once per new row.
        context.setSourceObj(sourceObj);
        context.setTargetObj(targetObj);
        context.setProperties(properties);
        executeExtplugin(SrcAddSupplierCreatePurlistSetValue.class.getSimpleName(), context, false);
    }

    /**
     * 执行扩展类
     *
     * @param number  编号
     * @param context 上下文
     * @param isFailContinue 失败后是否继续执行后续扩展
     */
    public static void executeExtplugin(String number, SrcAddSupplierContext context, boolean isFailContinue) {
        List<ISrcAddSupplierHandler> handlers = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(number, null);
        // With no registered handlers nothing runs and nothing is logged.
        if (null == handlers || handlers.isEmpty()) {
            return;
        }
        long totalStart = System.currentTimeMillis();
        List<String> trace = new ArrayList<>();
        int order = 1;
        for (ISrcAddSupplierHandler handler : handlers) {
            String handlerName = handler.getClass().getName();
            // A handler runs when failures may be ignored or no earlier handler marked the context
            // failed; e.g. if handler 1 fails, handler 2 is traced as skipped.
            if (isFailContinue || context.isSucced()) {
                long startTime = System.currentTimeMillis();
                try {
                    handler.process(context);
                } finally {
                    // The trace entry is added even when the handler throws; the exception still
                    // propagates, so the summary log below is not written for that run.
                    long cost = System.currentTimeMillis() - startTime;
                    trace.add(String.format("order=%d, handler=%s, cost=%dms, isSucced=%s", order, handlerName, cost, context.isSucced()));
                }
            } else {
                trace.add(String.format("order=%d, handler=%s, skipped", order, handlerName));
            }
            order++;
        }
        long totalCost = System.currentTimeMillis() - totalStart;
        // Example trace: order=1, handler=..., cost=12ms, isSucced=true | order=2, handler=...,
        // skipped.
        logger.info("###executeExtplugin number={}, handlerCount={}, totalCost={}ms, trace=[{}]",
                number, handlers.size(), totalCost, String.join(" | ", trace));
    }

}
