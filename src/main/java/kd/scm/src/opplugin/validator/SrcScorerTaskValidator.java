/*
 * Stops a scoring-related bill from being submitted while evaluation work is unfinished. Unless an
 * extension parameter turns on the offline check, bills whose score or aptitude type is "2" skip
 * all checks. Otherwise, if an evaluation config with a scheme exists, at least one matching score
 * task must have been issued. After that, no score-analysis row may remain unscored, and the names
 * of those scorers go into the message. Throughout, the entity name decides which aptitude flags
 * and index base types the filters use; the two aptitude audit entities are handled apart from all
 * others.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * 提交评分任务校验插件（开标后）
 */
public class SrcScorerTaskValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Fields the bill must have loaded before validate runs.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("opentype");
        propertys.add("scorers");
        propertys.add("ismanualscore");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData context) {

        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        String entityName = context.getBillObj().getDataEntityType().getName();
        // Read per plugin and per project with "0" as the default, so without the parameter the
        // type check below applies.
        boolean isOfflineVerify = PdsCommonUtils
                .object2Boolean(ExtParameterUtils.getExtParameterValueById("pds_validatorconfig", context.getPluginId(),
                        "offlineScoreTaskVerify", "0", projectId));
        if (!isOfflineVerify) {
            // Non-aptitude bills read scoretype from src_scorertask by the bill id; type "2" skips
            // every further check.
            if (!entityName.equals("src_aptitudeaudit") && !entityName.equals("src_aptitudeaudit2")) {
                DynamicObject scorerTaskObj = QueryServiceHelper.queryOne("src_scorertask", "scoretype",
                        new QFilter[] {new QFilter("id", QCP.equals, projectId)});
                String scoretype = scorerTaskObj.getString("scoretype");
                if ("2".equals(scoretype)) {
                    return;
                }
            } else {
                // Aptitude audits read aptitudetype from their own entity instead, with the same
                // "2" shortcut.
                DynamicObject aptitudeTaskObj = QueryServiceHelper.queryOne(entityName, "aptitudetype",
                        new QFilter[] {new QFilter("id", QCP.equals, projectId)});
                String aptitudetype = aptitudeTaskObj.getString("aptitudetype");
                if ("2".equals(aptitudetype)) {
                    return;
                }
            }
        }

        // Score tasks of this project, narrowed next to the aptitude kind that matches the bill.
        QFilter scoreFilter = new QFilter("project", QCP.equals, projectId);
        String cfgEntityName = "src_bidopenconfig";
        if (entityName.equals("src_aptitudeaudit")) {
            cfgEntityName = "src_aptitudeconfigf7";
            scoreFilter.and("isaptitude", QCP.equals, "1");
        } else if (entityName.equals("src_aptitudeaudit2")) {
            cfgEntityName = "src_aptitudeconfig2f7";
            scoreFilter.and("isaptitude2", QCP.equals, "1");
        } else {
            scoreFilter.and("isaptitude", QCP.equals, "0");
            scoreFilter.and("isaptitude2", QCP.equals, "0");
        }

        // Tasks in status "E" never count as issued.
        scoreFilter.and("bizstatus", QCP.not_equals, "E");

        QFilter cfgFilter = new QFilter("billid", QCP.equals, projectId);
        // Only configs that have a scheme mean tasks should exist.
        cfgFilter.and("scheme", QCP.large_than, 0);

        //技术并行开评标，不需要校验商务指标是否存在
        if (SrcBidAssessUtils.isParallelOpenTec(context.getBillObj())) {
            cfgFilter.and("indextype.basetype", QCP.not_equals, "2");
        } else if (SrcBidAssessUtils.isParallelOpenBiz(context.getBillObj())) {
            cfgFilter.and("indextype.basetype", QCP.equals, "2");
        }

        // With no matching config, the task-issued check is skipped and only the unscored check
        // below runs.
        if (QueryServiceHelper.exists(cfgEntityName, cfgFilter.toArray())) {

            // This shortcut applies only to the bid-open config, not to the two aptitude configs.
            if ("src_bidopenconfig".equals(cfgEntityName) && SrcBidAssessUtils.isUnNeedPushBizScoreTask(projectId)) {
                return;
            }

            if (entityName.equals("src_aptitudeaudit") || entityName.equals("src_aptitudeaudit2")) {
                //如果所有资格性/符合性检查指标为不评分,则不需要校验
                if (SrcAptitudeUtils.isAllExemptApt(projectId)) {
                    return;
                }
            }

            // A config exists but no task matches scoreFilter, so submission fails here, before
            // the scoring check.
            if (!QueryServiceHelper.exists("src_scoretask", scoreFilter.toArray())) {
                getUnSuccedResult(context, ResManager.loadKDString("评标任务未下达，请先下达并评标后再提交。",
                        "SrcScorerTaskValidator_2", "scm-src-opplugin", new Object[0]));
                return;
            }
        }

        QFilter qFilter = getQFilter(context);
        // Keeps only analysis rows still marked as unscored.
        qFilter.and("scored", QCP.equals, "0");

        DynamicObjectCollection rows = QueryServiceHelper.query("src_scoreanalyse", "scorer.name", qFilter.toArray());
        if (rows.size() > 0) {

            // Collected into a set, so a scorer with several unscored rows is named once; rows for
            // A, A and B list A and B once each.
            Set<String> scorerSet = rows.stream().map(e -> e.getString("scorer.name"))
                    .collect(Collectors.toSet());
            context.setMessage(
                    String.format((ResManager.loadKDString("评委“ %1$s”正在评分中，请稍后提交。",
                            "SrcScorerTaskValidator_1", "scm-src-opplugin", new Object[0])), String.join(", ", scorerSet)));
            context.setSucced(false);
        }
    }

    /**
     * Builds the filter on score-analysis rows: this project, a task neither scored nor in "E",
     * then the index base type by entity. That is "4" for the first aptitude audit, "7" for the
     * second, and neither for all others.
     */
    private QFilter getQFilter(SrcValidatorData context) {
        String entityName = context.getBillObj().getDataEntityType().getName();
        QFilter qFilter = new QFilter("project.id", QCP.equals, SrmCommonUtil.getPkValue(context.getBillObj()));
        qFilter.and("billid.bizstatus", QCP.not_equals, SrmScoreStatusEnum.SCORED.getValue());
        qFilter.and("billid.bizstatus", QCP.not_equals, "E");

        if ("src_aptitudeaudit".equals(entityName)) {
            qFilter.and("billid.indextype.basetype", QCP.equals, "4");
        } else if ("src_aptitudeaudit2".equals(entityName)) {
            qFilter.and("billid.indextype.basetype", QCP.equals, "7");
        } else {
            qFilter.and("billid.indextype.basetype", QCP.not_equals, "4");
            qFilter.and("billid.indextype.basetype", QCP.not_equals, "7");

            // Non-aptitude bills also drop base type "2" when the helper reports that business
            // indexes are excluded.
            if (SrcBidAssessUtils.isNeedExcludeBizIndex(context.getBillObj())) {
                qFilter.and("billid.indextype.basetype", QCP.not_equals, "2");
            }

        }

        // Applied after the entity branch, so for an aptitude audit under parallel technical
        // opening the "2" exclusion is added on top of "4" or "7".
        if (SrcBidAssessUtils.isParallelOpenTec(context.getBillObj()) || "src_bidassess".equals(entityName)) {
            qFilter.and("billid.indextype.basetype", QCP.not_equals, "2");
        } else if (SrcBidAssessUtils.isParallelOpenBiz(context.getBillObj()) || "src_compare".equals(entityName)) {
            qFilter.and("billid.indextype.basetype", QCP.equals, "2");
        }
        return qFilter;
    }
}
