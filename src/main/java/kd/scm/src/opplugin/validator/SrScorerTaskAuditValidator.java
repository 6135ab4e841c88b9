/*
 * Blocks approval of a scorer task until scoring is complete, unless the project needs no pushed
 * business scoring task. The bill's primary key is used as the project id for both the skip check
 * and the score queries. SrcScoreHelper decides completeness from two filters, one for scored
 * indexes and one for unscored indexes, both built on the same index filter.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.score.SrcScoreHelper;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * 评标任务审核校验：校验是否已完成评分
 */
public class SrScorerTaskAuditValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {

        DynamicObject scorertaskObj = srcValidatorData.getBillObj();
        // The task's own primary key serves as the project id passed to every later query.
        long projectId = PdsCommonUtils.object2Long(scorertaskObj.getPkValue());
        if (SrcBidAssessUtils.isUnNeedPushBizScoreTask(projectId)) {
            // 不需要推送业务评分任务的场景，不需要校验是否完成评分
            return;
        }

        if (!isFinishScore(scorertaskObj, projectId)) {
            String message = ResManager.loadKDString("评标未完成，请确认评标明细已完成评分后再审核。", "SrScorerTaskAuditValidator_0",
                    "scm-src-opplugin", new Object[] {});
            getUnSuccedResult(srcValidatorData, message);
        }

    }

    /** 是否完成评分（评标明细、评标记录） */
    private boolean isFinishScore(DynamicObject scorerTaskObj, long projectId) {
        // The exclusion check in getIndexFilter reads a record reloaded by key and type, not the
        // bill object the validator was given.
        QFilter indexFilter = getIndexFilter(
                BusinessDataServiceHelper.loadSingle(scorerTaskObj.getPkValue(), scorerTaskObj.getDynamicObjectType()));
        QFilter hasScoreFilter = SrcScoreHelper.getHasScoreIndexFilter(projectId, 0L, indexFilter);
        QFilter unScoreFilter = SrcScoreHelper.getUnScoreIndexFilter(projectId, 0L, indexFilter);
        return SrcScoreHelper.isAllScored(hasScoreFilter, unScoreFilter);
    }

    private QFilter getIndexFilter(DynamicObject scorertaskObj) {
        // Index base types "4" and "7" are always left out. When isNeedExcludeBizIndex is true,
        // "2" is also excluded, so the filter becomes three not-equal conditions joined by and.
        QFilter qFilter = new QFilter("indextype.basetype", "!=", "4").and("indextype.basetype",
                "!=", "7");

        if (SrcBidAssessUtils.isNeedExcludeBizIndex(scorertaskObj)) {
            /* 排除基类指标的业务评分的指标 */
            qFilter.and("indextype.basetype", "!=", "2");
        }

        return qFilter;
    }

}
