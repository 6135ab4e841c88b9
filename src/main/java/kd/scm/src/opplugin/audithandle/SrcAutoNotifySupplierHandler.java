/*
 * Builds a notify-supplier bill after an operation and moves it through submit and audit. It runs
 * only when letters are to be sent and the flow parameter for this entity and operation matches.
 * process reads the parameter as a semicolon-separated list. createContext then fills a
 * PdsMessageContext from the bill and those values. createAndSumbitAndAudit gets or creates the
 * notify bill and submits it only while it is in save status. A failed submit is written to the
 * business operation log and stops before the audit.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
* 审核后自动生成并提交、审核通知供应商单据
*/
public class SrcAutoNotifySupplierHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;
    @Override
    public Set<String> getOnPreparePropertys() {
        // The srctype reference, its id and its isneedinvite flag are prepared for the letter
        // checks in process.
        Set<String> proSet = new HashSet<String>(4);
        proSet.add("srctype");
        // 需要邀请供应商
        proSet.add("srctype.isneedinvite");
        proSet.add("srctype.id");
        return proSet;
    }

    @Override
    public void process(ExtPluginContext context) {
        // 判断项目是否发送询价函
        if (!PdsMessageUtils.isNeedSendLetters(context)) {
            return;
        }
        // 参数编码：实体名_操作
        String paramNumber = context.getBillObj().getDataEntityType().getName() + '_'
                + context.getOperationKey();
        // 参数：询价类型定义
        long sourceFlowId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("srctype"));
        // 参数：发送询价函配置
        String paramStr = PdsCommonUtils.object2String(ExtParameterUtils
                .getExtParameterValueById("pds_flowconfig", sourceFlowId, paramNumber, false,
                        context.getProjectId()),
                "");
        // The split is on semicolons, so "a;b" gives two items, while an empty value gives one
        // empty item.
        String[] params = paramStr.split("\\;");
        // 判断流程是否允许发送询价函
        if (!PdsMessageUtils.isMatchFlowParam(context, params)) {
            return;
        }
        // 1.准备数据
        PdsMessageContext msgContext = createContext(context, params);
        // 2.创建并提交、审核
        createAndSumbitAndAudit(msgContext);
    }
    /**
     * 创建消息上下文
     */
    public PdsMessageContext createContext(ExtPluginContext context,
            String[] params) {
        PdsMessageContext msgContext = new PdsMessageContext();
        msgContext.setSrcBillType(context.getBillObj().getDataEntityType().getName()); // 当前单据实体
        msgContext.setSrcBillId(context.getBillId()); // 当前单据ID
        msgContext.setSrcBillObj(context.getBillObj()); // 当前单据对象
        msgContext.setProjectObj(PdsMessageUtils.getProjectObj(msgContext)); // 项目对象
        
        // The lookup key is the class name, a bar, and the entity name with a fixed _audit_after
        // suffix, whatever the operation key. The three lookups below fill the message context
        // from this key and the params.
        String pluginName_number = this.getClass().getName() + '|'
                + context.getBillObj().getDataEntityType().getName() + "_audit_after";
        PdsMessageUtils.getLettersType_sendTypesMap(context, msgContext, pluginName_number, params);
        PdsMessageUtils.getLettersTypeSendType_tplObjMap(context, msgContext, pluginName_number, params);
        PdsMessageUtils.getOnlyShowWinDetail(context, msgContext, pluginName_number, params);
        return msgContext;
    }
    /**
     * 新增 保存 提交 审核
     */
    public void createAndSumbitAndAudit(PdsMessageContext msgContext) {
        // 获取或新增
        DynamicObject notifyObj = PdsMessageUtils.getOrCreateNotifySupObj(msgContext);
        // When the bill is not in save status, result stays null, so the failure check is passed
        // and the bill goes straight to audit.
        OperationResult result = null;
        if (BillStatusEnum.SAVE.getVal().equals(notifyObj.getString("billstatus"))) {
            result = PdsCommonUtils.doOperation(notifyObj, "submit");
        }
        // Only a submit that ran and failed reaches this branch. The message is built from the
        // result's errors and logged against the project and source bill.
        if (null != result && !result.isSuccess()) {
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("通知供应商单据提交失败：",
                    "SrcAutoNotifySupplierHandler_0", "scm-src-opplugin",
                    new Object[0]));
            PdsCommonUtils.buildOpErrorMessage(result, sb);
            long projectId = SrmCommonUtil.getPkValue(msgContext.getProjectObj());
            PdsBizOperateLogUtils.recordBizOpLog(projectId, msgContext.getSrcBillId(),
                    msgContext.getSrcBillType(), "submit",
                    "submit", sb.toString());
            return;
        }
        // 审核
        result = PdsCommonUtils.doOperation(notifyObj, "audit");
    }
}
