/*
 * Handles the unaudit operation for deposit management on project objects. Before the transaction
 * it flags each valid project in the operation option ("0" for no payment handling, "1"
 * otherwise). For projects flagged "1", it cancels the operation if the project has ended or if
 * any src_payment record of the project has an entry status among the five collected values. At
 * the start of the transaction, projects not flagged "0" have their payment entries deleted, which
 * relies on the flags from the earlier step.
 */
package kd.scm.src.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * <p>
 * 保证金反审核操作插件 
 */
public class SrcPayManageUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // These five entry statuses block the unaudit: a project with any payment record in one of
        // them cannot be unaudited.
        Set<String> payStatusSet = new HashSet<>(4);
        payStatusSet.add(PayStatusEnums.NOCONFIRM.getValue());
        payStatusSet.add(PayStatusEnums.CONFIRMED.getValue());
        payStatusSet.add(PayStatusEnums.RETURNED.getValue());
        payStatusSet.add(PayStatusEnums.TRANSFERED.getValue());
        payStatusSet.add(PayStatusEnums.CARRYOVER.getValue());

        List<ExtendedDataEntity>  validExtDataEntities = args.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject projectObj = extendedDataEntity.getDataEntity();
            // Projects needing no payment handling are flagged "0" and pass without either check.
            if(!FeeManageUtils.isNeedHandlePaypment(projectObj)) {
                getOption().setVariableValue(projectObj.getPkValue().toString(), "0");
                continue;
            }
            getOption().setVariableValue(projectObj.getPkValue().toString(), "1");
            //如果项目已结束则不可以反审核
            if (SrcBidCompTplUtil.isProjectEnded(projectObj)) {
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("该寻源项目已完成，不允许进行反审核。", "SrcPayManageUnAuditOp_2", "scm-src-opplugin", new Object[] {}));
                // After an ended-project cancel, the payment query for that project is skipped
                // because the operation is already cancelled.
                continue;
            }
            long projectId = projectObj.getLong("id");
            //是否有以下状态的收费明细
            QFilter qfilters = new QFilter("project", "=", projectId)
                    .and(new QFilter("entrystatus", "in", payStatusSet));
            if (QueryServiceHelper.exists("src_payment", qfilters.toArray())) {
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("收费明细：已提交/已确认/已退还/已结余，不允许反审核。", "SrcPayManageUnAuditOp_1", "scm-src-opplugin", new Object[] {}));
            }
        }        
    }

    /**
     * 执行操作事务开始时删除付款凭证
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] projectObjs = args.getDataEntities();
        for (DynamicObject projectObj : projectObjs) {
            // A project flagged "0" keeps its payment entries; every other project has them
            // deleted inside the transaction.
            if(!"0".equals(getOption().getVariableValue(projectObj.getPkValue().toString()))) {
                // 删除对应付款凭证
                FeeManageUtils.deletePaymentEntry(SrmCommonUtil.getPkValue(projectObj));
            }
        }
    }
}
