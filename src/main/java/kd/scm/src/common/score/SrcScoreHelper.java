/*
 * Builds score-task filters and derives package and scorer-task assessment flags from them.
 * getTaskFilter narrows the tasks by project, optionally by package, and by index type. The scored
 * and unscored filters then add a bizstatus condition, and isAllScored runs both as existence
 * queries. handleAssessStatus loops over the project's bid-open packages and flags the newly
 * assessed ones. It collects the changed objects in the caller's lists, which the caller saves.
 */
package kd.scm.src.common.score;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 * 评分：score tasks (src_scoretask: project, package, indextype, bizstatus; scored = SCORED, "E"
 * = withdrawn) and the assessment flags of the bid-open packages.
 */
public class SrcScoreHelper {

    private static final String TASK = "src_scoretask";

    /** scored tasks of the project (and package, when not 0) among the given indexes */
    public static QFilter getHasScoreIndexFilter(long projectId, long packageId, QFilter indexFilter) {
        return getTaskFilter(projectId, packageId, indexFilter).and("bizstatus", "=",
                SrmScoreStatusEnum.SCORED.getValue());
    }

    /** tasks of the project (and package, when not 0) among the given indexes still to be scored */
    public static QFilter getUnScoreIndexFilter(long projectId, long packageId, QFilter indexFilter) {
        // Withdrawn tasks ("E") count as neither scored nor pending, so they never hold a package
        // back.
        return getTaskFilter(projectId, packageId, indexFilter)
                .and("bizstatus", "!=", SrmScoreStatusEnum.SCORED.getValue()).and("bizstatus", "!=", "E");
    }

    /** true when some task is scored and none is left to score */
    public static boolean isAllScored(QFilter hasScoreFilter, QFilter unScoreFilter) {
        // Both conditions are needed: when no task has been scored at all, e.g. none exist yet,
        // the result is false even though nothing is pending.
        return QueryServiceHelper.exists(TASK, hasScoreFilter.toArray())
                && !QueryServiceHelper.exists(TASK, unScoreFilter.toArray());
    }

    /**
     * Marks each bid-open package of the scorer task's project (its id) whose technical tasks
     * (business ones "2" when isBizAssess) are all scored as assessed (istecassess / isbizassess
     * with date) and adds it to packageList; when every package is assessed the scorer task gets
     * bizstatus SCORED and is added to scorertaskList. Nothing is saved here.
     */
    public static void handleAssessStatus(SrcScoreContext context, DynamicObject scorertaskObj,
            List<DynamicObject> scorertaskList, List<DynamicObject> packageList, boolean isBizAssess) {
        long projectId = scorertaskObj.getLong("id");
        String flag = isBizAssess ? "isbizassess" : "istecassess";
        String dateField = isBizAssess ? "bizassessdate" : "tecassessdate";
        // Business assessment looks only at base type "2" indexes; technical assessment looks at
        // every other index type.
        QFilter indexFilter = isBizAssess ? new QFilter("indextype.basetype", "=", "2")
                : new QFilter("indextype.basetype", "!=", "2");
        DynamicObject[] packageObjs = BusinessDataServiceHelper.load("src_bidopenpackage", "id",
                new QFilter("billid", "=", projectId).toArray());
        Date now = TimeServiceHelper.now();
        // Starts false when there are no packages, so a project without bid-open packages never
        // marks the scorer task as scored.
        boolean allScored = packageObjs.length > 0;
        for (DynamicObject packageObj : packageObjs) {
            long packageId = packageObj.getLong("package_id");
            boolean scored = isAllScored(getHasScoreIndexFilter(projectId, packageId, indexFilter),
                    getUnScoreIndexFilter(projectId, packageId, indexFilter));
            // Packages already flagged are skipped, so their assessment date is not overwritten
            // and they are not added to packageList twice.
            if (scored && !packageObj.getBoolean(flag)) {
                packageObj.set(flag, "1");
                packageObj.set(dateField, now);
                packageList.add(packageObj);
            }
            // Example: package A is fully scored and package B is not. A is flagged and listed,
            // allScored ends false, and the scorer task stays unchanged.
            allScored = allScored && scored;
        }
        if (allScored) {
            scorertaskObj.set("bizstatus", SrmScoreStatusEnum.SCORED.getValue());
            scorertaskList.add(scorertaskObj);
        }
    }

    private static QFilter getTaskFilter(long projectId, long packageId, QFilter indexFilter) {
        QFilter filter = new QFilter("project", "=", projectId);
        // A package id of 0 leaves out the package condition, so all of the project's tasks are
        // checked together.
        if (packageId != 0L) {
            filter.and("package", "=", packageId);
        }
        return filter.and(indexFilter);
    }
}
