/*
 * Before the transaction, collects the id of every entity in the operation and passes them as one
 * list to submitThenAudit. This submits and audits the related records within the same
 * transaction.
 */
package kd.scm.src.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.src.common.util.SrcPurlistAutoAuditUtil;

/**
 * 寻源方案-提交后直接审核
 */
public class SrcProjectPurlistAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Ensures id and billstatus are loaded so the ids can be read below.
        fields.add("id");
        fields.add("billstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        // The list keeps the order of the data entities and is sent in a single call for the whole
        // batch.
        List<Long> projectIds = Arrays.asList(billObjs).stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        SrcPurlistAutoAuditUtil.submitThenAudit(projectIds);
    }

}
