/*
 * Deletes the project's scoring results from an earlier opening: the evaluation score tasks, their
 * analysis rows and the project's assessment rows, leaving aptitude tasks in place.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * 删除开标旧数据：the project's bid-evaluation score tasks (not the aptitude ones), their score
 * analysis rows, and the assessment rows built from the opened quotes.
 */
public class SrcBidOpenOldDataDelete {

    public void process(SrcBidOpenContext context) {
        long projectId = context.getProjectId();
        QFilter taskFilter = new QFilter("project", "=", projectId);
        // A task flagged by either aptitude field is kept.
        taskFilter.and("isaptitude", "!=", "1");
        taskFilter.and("isaptitude2", "!=", "1");
        // Task ids are collected first because the analysis rows are found by their billid;
        // deleting the tasks first would leave those rows unreachable.
        Set<Long> taskIds = new HashSet<>();
        for (DynamicObject task : QueryServiceHelper.query("src_scoretask", "id", taskFilter.toArray())) {
            taskIds.add(task.getLong("id"));
        }
        if (!taskIds.isEmpty()) {
            DeleteServiceHelper.delete("src_scoreanalyse",
                    new QFilter("project", "=", projectId).and("billid", "in", taskIds).toArray());
            DeleteServiceHelper.delete("src_scoretask", new QFilter("id", "in", taskIds).toArray());
        }
        // Assessment rows are deleted even when no task was found.
        DeleteServiceHelper.delete("src_bidassess_biz", new QFilter("billid", "=", projectId).toArray());
    }
}
