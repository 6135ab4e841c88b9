/*
 * Validates and applies a bid change bill on audit through the change framework. Before the
 * transaction, each valid bill is reloaded from src_bidchange and checked by SrcDataChangeBuilder
 * with a validate factory, and a failure cancels the operation. Inside the transaction the bill is
 * reloaded again and handled with a handle factory, and the handle log is written back into its
 * logentry rows and saved. After the transaction, extension handlers keyed by the bill's template
 * number run in a required transaction. Each phase passes component data keyed by component key,
 * plus the operation key under "opkey".
 */
package kd.scm.src.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.change.DataHandleFactory;
import kd.scm.pds.common.change.DataValidateFactory;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.change.SrcDataChangeBuilder;
import kd.scm.src.common.change.SrcDataHandleFactory;
import kd.scm.src.common.change.SrcDataValidateFactory;

/**
 * 投标单变更单据审核时校验和处理的操作
 * 
 * 
 */
public class SrcBidChangeAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // template is needed for template.number, which selects the after-transaction handlers; id
        // feeds the component data lookups.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("template");
        e.getFieldKeys().add("project");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
        super.beforeExecuteOperationTransaction(evt);
        // Only entities that passed the earlier validators are checked here.
        List<ExtendedDataEntity> dataEntity = evt.getValidExtDataEntities();
        for (ExtendedDataEntity extDataEntity : dataEntity) {
            DynamicObject billObj = extDataEntity.getDataEntity();
            doValidate(billObj, evt);
        }
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            doAudit(billObj, args);
        }
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        // One HandleEvent is reused for all bills; its object and params are replaced on each
        // pass, so handlers must not keep it across bills.
        HandleEvent handleEvent = new HandleEvent();
        for (DynamicObject billObj : billObjs) {
            handleEvent.setObj(billObj);
            Map<String, Object> compKey_objMap = getCompKeyDataMap(billObj);
            compKey_objMap.put("opkey", args.getOperationKey());
            handleEvent.setParams(compKey_objMap);
            // afterHandleTX runs before afterHandle inside the same required transaction. Any
            // exception from either marks it for rollback and is rethrown as a KDBizException
            // carrying the stack trace text, which also stops the remaining bills.
            try (TXHandle h = TX.required();) {
                try {
                    afterHandleTX(handleEvent);
                    afterHandle(handleEvent);
                } catch (Exception e) {
                    // 手动标记回滚
                    h.markRollback();
                    throw new KDBizException(ExceptionUtil.getStackTrace(e));
                }
            }
        }
    }

    /**
     * 操作校验
     * 
     * @param billObj
     * @param evt
     */
    protected void doValidate(DynamicObject billObj, BeforeOperationArgs evt) {
        long bidChangeId = SrmCommonUtil.getPkValue(billObj);
        // 重新取数
        DynamicObject bidChangeObj = BusinessDataServiceHelper.loadSingle(bidChangeId, "src_bidchange");
        // The builder gets only a validate factory here, so only validate is called on it.
        DataValidateFactory validateFactory = new SrcDataValidateFactory(bidChangeObj);
        Map<String, Object> compKey_objMap = getCompKeyDataMap(bidChangeObj);
        compKey_objMap.put("opkey", evt.getOperationKey());
        validateFactory.getValidateEvent().setParams(compKey_objMap);
        SrcDataChangeBuilder dataBuilder = new SrcDataChangeBuilder(validateFactory, null);
        DataChangeResult result = dataBuilder.validate();
        // A failed result cancels the whole operation with the framework's message rather than
        // throwing.
        if (!result.isSuccess()) {
            evt.setCancelMessage(result.getMessage());
            evt.setCancel(true);
        }
    }

    /**
     * 操作处理
     * 
     * @param billObj
     * @param args
     */
    protected void doAudit(DynamicObject billObj, BeginOperationTransactionArgs args) {
        long bidChangeId = SrmCommonUtil.getPkValue(billObj);
        // 重新取数
        DynamicObject bidChangeObj = BusinessDataServiceHelper.loadSingle(bidChangeId, "src_bidchange");
        Map<String, Object> compKey_objMap = getCompKeyDataMap(bidChangeObj);
        compKey_objMap.put("opkey", args.getOperationKey());
        DataHandleFactory handleFactory = new SrcDataHandleFactory(bidChangeObj);
        handleFactory.getHandleEvent().setParams(compKey_objMap);
        // With only a handle factory supplied, the builder runs the handlers; the log is written
        // only on success.
        SrcDataChangeBuilder dataBuilder = new SrcDataChangeBuilder(null, handleFactory);
        DataChangeResult result = dataBuilder.handle();
        if (result.isSuccess()) {
            handLog(result, bidChangeObj);
        } else {
            // A failed handle throws, which aborts the operation transaction and reports the
            // localized message with the result text appended.
            throw new KDException(new ErrorCode("bidchange error", String.format(ResManager
                    .loadKDString("寻源项目变更失败。%1$s", "SrcBidChangeAuditOp_1", "scm-src-opplugin", new Object[0]),
                                                                                 result.getMessage())));
        }
    }
    
    /**
     * 功能描述 : 保存处理日志，超长内容截断
     *
     * @param result
     * @param bidChangeObj
     */
    protected void handLog(DataChangeResult result, DynamicObject bidChangeObj) {
        // 处理日志
        List<String> handLogList = result.getHandleResult().getHandLogList();
        // 日志分录
        DynamicObjectCollection logEntry = bidChangeObj.getDynamicObjectCollection("logentry");
        // Clearing first makes the entry hold only this run's log, replacing rows from any earlier
        // audit.
        logEntry.clear();
        for (String handLog : handLogList) {
            // Blank or null log lines are skipped so no empty rows are created.
            if (StringUtils.isBlank(handLog) || StringUtils.isNull(handLog)) {
                continue;
            }
            //保存前，防超长字符处理
            handLog = PdsCommonUtils.getSubString(handLog, 500);
            // 变更日志入库
            DynamicObject newEntry = logEntry.addNew();
            newEntry.set("chgcontent", handLog);
        }
        // 设置序号
        DynamicObjectUtil.setBillEntrySeq(bidChangeObj, "logentry");
        // Saving here persists the object reloaded in doAudit, not the operation's data entity.
        SaveServiceHelper.save(new DynamicObject[] {bidChangeObj});
    } 
    
    /**
     * 操作处理之后
     * 如无需事务，可在此增加自定义逻辑
     * 
     * @param handleEvent
     */
    protected void afterHandle(HandleEvent handleEvent) {
        DynamicObject bidChangeObj = handleEvent.getObj();
        // The plugin number is IDataHandleService_ plus the template number, so template T01 gives
        // IDataHandleService_T01.
        StringBuilder number = new StringBuilder(IDataHandleService.class.getSimpleName()).append('_');
        number.append(bidChangeObj.getString("template.number"));

        List<IDataHandleService> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(number.toString(), null);
        // If no handlers are registered, whether the list is null or empty, nothing runs.
        if (null != handlers && handlers.size() != 0) {
            for (IDataHandleService handler : handlers) {
                handler.handle(handleEvent);
            }
        }
    }

    /**
     * 操作处理之后（事务）
     * 
     * 操作处理之后，会手动标记回滚（有异常的情况下）
     * 
     * @param handleEvent
     */
    protected void afterHandleTX(HandleEvent handleEvent) {
        DynamicObject bidChangeObj = handleEvent.getObj();
        StringBuilder number = new StringBuilder(IDataHandleService.class.getSimpleName()).append('_');
        number.append(bidChangeObj.getString("template.number"));
        // With the suffix, template T01 gives IDataHandleService_T01_afterTX, so transactional
        // handlers are registered apart from the plain ones.
        number.append("_afterTX");

        List<IDataHandleService> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(number.toString(), null);
        if (null != handlers && handlers.size() != 0) {
            for (IDataHandleService handler : handlers) {
                handler.handle(handleEvent);
            }
        }
    }

    /**
     * 获取组件数据
     * 
     * @param bidChangeObj
     * @return
     */
    protected Map<String, Object> getCompKeyDataMap(DynamicObject bidChangeObj) {
        // Maps each component key of the bill's template to that component's data, loaded by the
        // bill id. The caller then adds opkey, which would replace a component with that key.
        Map<String, Object> compKey_objMap = new HashMap<String, Object>(8);
        List<String> compKeyList = TemplateUtil.getCompKeyList(bidChangeObj);
        for (String compKey : compKeyList) {
            DynamicObject compObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), compKey);
            compKey_objMap.put(compKey, compObj);
        }
        return compKey_objMap;
    }

}
