/*
 * Moves sourcing plans from saved through submitted to audited by running the host's submit and
 * then audit operations on src_purlist. submitThenAudit asks idsWithStatus for the ids in each
 * status just before each step, so plans that the submit has just moved are picked up by the audit
 * query. check turns any unsuccessful operation result into a business exception, which stops the
 * sequence before the audit when the submit fails.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.src.common.enums.SrcProjectEnum;

/**
 * Submits and then audits the sourcing plans (purchase lists, src_purlist, which share the project's id) of
 * projects, through the host's operations.
 */
public class SrcPurlistAutoAuditUtil {

    private static final String PURLIST = "src_purlist";

    /**
     * Submits the saved plans with those ids, then audits the submitted ones (plans already audited are left
     * alone). A failed submit or audit fails with the operation's messages.
     */
    public static void submitThenAudit(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Ids missing from src_purlist match neither query, so unknown ids are skipped rather than
        // failing.
        List<Object> toSubmit = idsWithStatus(ids, BillStatusEnum.SAVE.getVal());
        if (!toSubmit.isEmpty()) {
            check(OperationServiceHelper.executeOperate("submit", PURLIST, toSubmit.toArray(), null));
        }
        // This query runs after the submit, so for ids [1, 2] with 1 saved and 2 already
        // submitted, 1 is submitted first and then both are audited.
        List<Object> toAudit = idsWithStatus(ids, SrcProjectEnum.SUBMIT.getCode());
        if (!toAudit.isEmpty()) {
            check(OperationServiceHelper.executeOperate("audit", PURLIST, toAudit.toArray(), null));
        }
    }

    private static List<Object> idsWithStatus(List<Long> ids, String billStatus) {
        QFilter filter = new QFilter("id", "in", ids);
        if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            // a plan never given a status counts as saved
            filter.and(new QFilter("billstatus", "=", billStatus).or("billstatus", "is null", null));
        } else {
            filter.and("billstatus", "=", billStatus);
        }
        List<Object> found = new ArrayList<>();
        // Only the id column is read, and the ids come back in query order, which need not match
        // the order they were given in.
        for (DynamicObject row : QueryServiceHelper.query(PURLIST, "id", filter.toArray())) {
            found.add(row.getLong("id"));
        }
        return found;
    }

    private static void check(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        // The result's own message and every error or validation message are joined with single
        // spaces, with no leading space when the text so far is empty.
        StringBuilder message = new StringBuilder();
        if (result.getMessage() != null) {
            message.append(result.getMessage());
        }
        for (OperateInfo info : result.getAllErrorOrValidateInfo()) {
            message.append(message.length() > 0 ? " " : "").append(info.getMessage());
        }
        throw new KDBizException(ResManager.loadKDString("寻源方案自动提交审核失败：%s", "SrcPurlistAutoAuditUtil_0",
                "scm-src-common", message.toString()));
    }
}
