/*
 * Computes ranks, ratios and total scores for decision bills, either inline or by dispatching a
 * background task. Before the transaction, a save-triggered call is cancelled while a configured
 * SrcProjectCalculate task for the bill is unfinished. In the transaction, each bill that is
 * technically, commercially or fully open gets a rank decision from the operation key. It is then
 * either sent to the task service, when save-triggered with a task config present, or calculated
 * inline: ranking first when allowed, then ratios and totals sharing one context. A failed inline
 * calculation cancels the operation and logs the message against the project.
 */
package kd.scm.src.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsObjectCacheUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.calc.rank.SrcRankFacade;
import kd.scm.src.common.calc.ratio.SrcRatioFacade;
import kd.scm.src.common.calc.total.SrcTotalFacade;
import kd.scm.src.common.util.SrcProjectUtil;
import kd.scm.src.common.util.SrcTaskDataUtil;

/**
 * 定标清单综合计算 操作
 */
public class SrcDecisionCalculateOp extends AbstractOperationServicePlugIn {

    /**
     * 操作字段
     *
     * @param e 事件参数
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // sourceclass and sourcetype feed the offline sell-off check, and openstatus feeds the
        // open-status gate.
        fields.add("id");
        fields.add("sourceclass");
        fields.add("sourcetype");
        fields.add("openstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
        super.beforeExecuteOperationTransaction(evt);
        // 建立当前操作上下文
        List<ExtendedDataEntity> dataEntity = evt.getValidExtDataEntities();
        for (ExtendedDataEntity extDataEntity : dataEntity) {
            DynamicObject billObj = extDataEntity.getDataEntity();
            // 综合计算任务存在时，不允许再进行操作
            boolean isCalcuteBySave = false;
            OperateOption option = getOption();
            if (null != option) {
                // Only the presence of the iscalcutebysave variable marks a save-triggered call,
                // not its value. With no option the check is off.
                isCalcuteBySave = option.containsVariable("iscalcutebysave");
            }
            String configNumber = "SrcProjectCalculate";
            DynamicObject configObj = SrcTaskDataUtil.getTaskConfigObj(configNumber);
            // All three conditions must hold to block. Without a task config the calculation runs
            // inline, so a pending task does not matter.
            if (isCalcuteBySave && configObj != null
                    && SrcTaskDataUtil.isExisitsUnSuccessTask(billObj.getPkValue(), configNumber)) {
                evt.setCancel(true);
                evt.setCancelMessage(
                        ResManager.loadKDString("存在未执行完成的综合计算任务，请稍候。", "SrcDecisionCalculateOp_1", "scm-src-opplugin", new Object[0]));
                // Returning after the first blocked bill stops checking the rest, since one cancel
                // aborts the whole operation.
                return;
            }
        }
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        String opKey = args.getOperationKey();
        // Declared once for the whole batch. Each switch branch overwrites it, while an operation
        // key outside the three cases keeps the previous bill's value, or false for the first
        // bill.
        boolean isRankCalculate = false;
        String opType = ResManager.loadKDString("综合计算异常", "SrcDecisionCalculateOp_2", "scm-src-opplugin", new Object[0]);
        for (DynamicObject billObj : billObjs) {
            String openStatus = billObj.getString("openstatus");
            // 开标状态为空，或快速采购未开标时，重新设置开标状态
            if (StringUtils.isEmpty(openStatus) || BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)
                    && SrcProjectUtil.isQuickPur(billObj)) {
                SrcBidOpenFacade.setProjectOpenStatus(billObj.getLong("id"));
                // The refreshed status is read back from the object cache by project id, since the
                // facade was given only the id.
                openStatus = PdsObjectCacheUtils.getProjectOpenStatus(billObj.getLong("id"));
            }
            // Bills in any other status, including still not open, skip all calculation without
            // cancelling the operation.
            if (BidOpenStatusEnums.TECOPEN.getValue().equals(openStatus)
                    || BidOpenStatusEnums.BIZOPEN.getValue().equals(openStatus)
                    || BidOpenStatusEnums.OPEN.getValue().equals(openStatus)) {
                switch (opKey) {
                    case "recalculate": // 重新计算，直接进行排名
                        isRankCalculate = true;
                        break;
                    case "calculate": // 判断是否可以计算排名
                        // For calculate, ranking runs only when isAllowRankCalculate finds missing
                        // results, missing evaluation details or an unranked detail.
                        isRankCalculate = isAllowRankCalculate(billObj);
                        break;
                    case "ratiocalculate": // 只计算系数和合计分数，不计算排名
                        isRankCalculate = false;
                        break;
                    default:
                        break;
                }
                // 计算系数，分数，（排名，条件开标时）
                // 保存触发且配置了计算任务时，派发任务执行
                boolean isCalcuteBySave = false;
                OperateOption option = getOption();
                if (null != option) {
                    isCalcuteBySave = option.containsVariable("iscalcutebysave");
                }
                String configNumber = "SrcProjectCalculate";
                DynamicObject configObj = SrcTaskDataUtil.getTaskConfigObj(configNumber);
                if (isCalcuteBySave && configObj != null) {
                    Map<String, Object> params = new HashMap<>(8);
                    params.put("entityKey", "src_decision");
                    params.put("billId", billObj.getPkValue());
                    params.put("isRankCalculate", isRankCalculate);
                    // The parameters carry the entity key, bill id and rank decision. No result is
                    // checked on this path, so it never cancels the operation.
                    SrcTaskDataUtil.dispatchService(configObj, "src_decision", billObj.getPkValue(), params);
                } else {
                    String entityId = billObj.getDataEntityType().getName();
                    long projectId = PdsCommonUtils.object2Long(billObj.getPkValue());
                    SrcGlobalCalcContext gcontext = new SrcGlobalCalcContext();
                    if (isRankCalculate) {
                        // Ranking runs first on the shared context. If it reports
                        // getIsAllowSynthCalc as 0, the operation is cancelled and logged, but
                        // ratio and total still run afterwards.
                        SrcRankFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.valueOf(true));
                        if (gcontext.getIsAllowSynthCalc() == 0) {
                            /** 不允许综合计算 */
                            args.setCancelOperation(true);
                            /** 记录业务操作日志 */
                            PdsBizOperateLogUtils.recordBizOpLog(projectId, projectId, "src_decision", opKey, opType,
                                    gcontext.getMessage().toString());
                        }
                    }
                    SrcRatioFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.valueOf(false));
                    SrcTotalFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.valueOf(false));
                    // Checked once after both facades. The context is new for each bill, so one
                    // bill's failure does not mark the next.
                    if (!gcontext.isSucced()) {
                        args.setCancelOperation(true);
                        /** 记录业务操作日志 */
                        PdsBizOperateLogUtils.recordBizOpLog(projectId, projectId, "src_decision", opKey, opType,
                                gcontext.getMessage().toString());
                    }
                }
            }
        }
    }

    private boolean isAllowRankCalculate(DynamicObject billObj) {
        // Offline sell-off offers never rank through calculate, whatever their results.
        if (isSellOffAndOffline(billObj)) {
            // 线下卖家要约
            return false;
        }

        // 已开标报价清单中不存在有效结果（非空且非落选）时，计算排名
        QFilter purlistFilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj));
        // Looks for an opened quote entry of this project whose result is set, not blank and not
        // lose. If none exists, ranking is needed.
        purlistFilter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        purlistFilter.and("result", "is not null", "");
        purlistFilter.and("result", "!=", " ");
        purlistFilter.and("result", "!=", ResultStatusEnums.LOSE.getValue());
        if (!QueryServiceHelper.exists("src_purlistf7", purlistFilter.toArray())) {
            return true;
        }

        // 不存在评标明细时，计算排名
        QFilter bidassessFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        // With settled results but no evaluation details for the bill, ranking is still needed.
        if (!QueryServiceHelper.exists("src_bidassess_biz", bidassessFilter.toArray())) {
            return true;
        }

        // 存在排名为0且结果非不推荐、非资格审查不通过的评标明细时，计算排名
        QFilter rankFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        // A detail with rank 0 and a real result other than not-recommended or failed aptitude
        // means ranks are incomplete, so they are recomputed.
        rankFilter.and("rank", "=", Integer.valueOf(0));
        rankFilter.and("result", "!=", ResultStatusEnums.NOTRECOMMEND.getValue());
        rankFilter.and("result", "!=", ResultStatusEnums.NOPASSAPTITUDE.getValue());
        rankFilter.and("result", "is not null", "");
        rankFilter.and("result", "!=", " ");
        if (QueryServiceHelper.exists("src_bidassess_biz", rankFilter.toArray())) {
            return true;
        }

        // Otherwise no qualifying detail is left with rank 0, so calculate only refreshes ratios
        // and totals.
        return false;
    }

    private boolean isSellOffAndOffline(DynamicObject billObj) {
        // True only when the source type number is among the values grouped under SELL_OFF and the
        // source class number is C011402.
        if (SourceTypeEnums.getValues(SourceTypeEnums.SELL_OFF.getValue())
                .contains(billObj.getString("sourcetype.number"))
                && "C011402".equals(billObj.getString("sourceclass.number"))) {
            return true;
        }
        return false;
    }

}
