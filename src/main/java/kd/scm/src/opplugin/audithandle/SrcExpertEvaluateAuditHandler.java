/*
 * Copies the results of an approved supplier-expert evaluation bill onto the expert records, or
 * logs the unaudit of such a bill. process acts only when the bill's "ischanged" flag is true.
 * updateExpert loads the bill's result rows and keeps the first row for each supplier id. It then
 * loads the enabled experts whose ids equal those supplier ids and passes both to the overloaded
 * updateExpert. On "audit", every expert is logged, and each expert that has a result gets the
 * bill data, score, grade and pause period. On any other key, only the experts whose latest source
 * is this bill are logged. The loaded experts are saved on both paths.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.EvaluateGradeEnums;
import kd.scm.pds.common.expertitem.PdsExpertItemUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <p>供应商专家评估[审核/取消审核]处理器<br>
 * 更新供应商专家信息和操作日志<br>
 */
public class SrcExpertEvaluateAuditHandler implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        // A false flag skips all loading and saving.
        if (context.getBillObj().getBoolean("ischanged")) {
            updateExpert(context);
        }
    }

    /**
     * 根据评估结果更新对应的供应商专家信息
     *
     * @param context   扩展的上下文
     */
    public void updateExpert(ExtPluginContext context) {

        //获取评估结果
        DynamicObject[] resultRows = getResultRows(context);
        // With no result rows there is nothing to write, so the method returns before any expert
        // is loaded.
        if (null == resultRows || resultRows.length == 0) {
            return;
        }

        //按供应商分组，每组取第一条评估结果
        Map<Long,DynamicObject> resultMap = Arrays.asList(resultRows).stream().collect(Collectors.groupingBy(e->e.getLong("scoretask.supplier.id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));

        //获取评估涉及的供应商专家信息
        DynamicObject[] expertRows = getExpertRows(context, resultMap.keySet());
        // An empty result ends the method without saving, for example when every matched expert is
        // disabled.
        if (null == expertRows || expertRows.length == 0) {
            return;
        }

        //更新评估结果到专家信息
        updateExpert(context, expertRows, resultMap);
    }

    /**
     * 审核时将评估结果写入专家信息,取消审核时记录操作日志
     * @param context   扩展上下文
     * @param expertRows    专家信息
     * @param resultMap 结果分录按供应商分组
     */
    protected void updateExpert(ExtPluginContext context, DynamicObject[] expertRows, Map<Long,DynamicObject> resultMap) {

        DynamicObject billObj = context.getBillObj();
        // The bill id serves as the evaluate reference on audit and as the match key on unaudit.
        long billId = SrmCommonUtil.getPkValue(billObj);

        if ("audit".equals(context.getOperationKey())) {

            //记录专家变更日志
            PdsExpertItemUtils.expertUpdateLog(expertRows, "audit");

            // All experts are logged as a batch above. Each one is then matched to its result by
            // its own id, which is the supplier id used as the map key.
            for (DynamicObject expertRow : expertRows) {

                DynamicObject resultObj = resultMap.get(expertRow.getLong("id"));
                // An expert with no entry in the map keeps its loaded values, but it is still
                // saved at the end.
                if (null != resultObj) {

                    expertRow.set("srcbilltype", "1"); //单据类型（1.供应商评估 2.专家奖励 3.专家处罚）
                    expertRow.set("evaluatedate", TimeServiceHelper.now());

                    expertRow.set("evaluate", billId);
                    expertRow.set("evaluatetype", billObj.getLong("biztype.id"));
                    expertRow.set("period", billObj.getLong("period.id"));
                    expertRow.set("evaluatefrom", billObj.getDate("datefrom"));
                    expertRow.set("evaluateto", billObj.getDate("dateto"));
                    // Score type "2" takes the manually entered score from the result row; any
                    // other type takes the score task's sum score.
                    if ("2".equals(billObj.getString("scoretype"))) {

                        expertRow.set("evaluatescore",resultObj.getBigDecimal("inputscore"));
                    } else {

                        expertRow.set("evaluatescore", resultObj.getBigDecimal("scoretask.sumscore"));
                    }
                    expertRow.set("evaluategrade", resultObj.getLong("grade.id"));

                    Object valueObj = resultObj.get("grade.paramvalue");

                    // A month count such as "6" pauses the expert from now until now plus 6
                    // months. A blank value leaves any earlier pause dates in place.
                    if (!StringUtils.isBlank(valueObj)) {

                        int month = Integer.parseInt(valueObj.toString());
                        expertRow.set("pausefrom", TimeServiceHelper.now());
                        expertRow.set("pauseto", DateUtil.addMonth(TimeServiceHelper.now(), month));
                    }

                    // Only the terminate grade sets enable to "0".
                    if (EvaluateGradeEnums.TERMINATE.getId() == resultObj.getLong("grade.id")) {

                        expertRow.set("enable", "0");
                    }
                }
            }

        } else {

            //取消审核
            for (DynamicObject expertRow : expertRows) {

                // An expert is logged only when its last source is an evaluation (type "1") and
                // its evaluate reference is this bill; the others are saved without a log entry.
                boolean isAllowUnAudit = "1".equals(expertRow.getString("srcbilltype")) && billId == expertRow.getLong("evaluate.id");

                if (isAllowUnAudit) {

                    PdsExpertItemUtils.expertUpdateLog(expertRow, "unaudit");
                }
            }
        }

        //保存数据
        PdsCommonUtils.saveDynamicObjects(expertRows);
    }

    /**
     * 获取评估结果
     * @param context 扩展上下文
     * @return  评估结果
     */
    public DynamicObject[] getResultRows(ExtPluginContext context) {

        long billId = SrmCommonUtil.getPkValue(context.getBillObj());

        // Result rows are tied to the bill through billid.
        QFilter qfilters = new QFilter("billid", "=", billId);
        String selectFields = DynamicObjectUtil.getSelectfields("src_evaluateresultf7", false);

        return BusinessDataServiceHelper.load("src_evaluateresultf7", selectFields, qfilters.toArray());
    }

    /**
     * 获取评估结果中供应商涉及的供应商专家信息
     *
     * @param context   扩展的上下文
     * @param expertIds 供应商专家标识集合
     * @return 供应商专家
     */
    public DynamicObject[] getExpertRows(ExtPluginContext context, Set<Long> expertIds) {

        // The supplier ids from the result map are used as src_expert ids, and disabled experts
        // are filtered out.
        QFilter qfilters = new QFilter("id", "in", expertIds);
        qfilters.and("enable", "=", "1");

        String selectFields = DynamicObjectUtil.getSelectfields("src_expert", false);
        return BusinessDataServiceHelper.load("src_expert", selectFields, qfilters.toArray());
    }
}
