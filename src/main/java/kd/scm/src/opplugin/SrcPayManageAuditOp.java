/*
 * Handles the audit operation for deposit management on project objects. Before the transaction it
 * stores a flag for each project in the operation option, keyed by the project's primary key as a
 * string: "0" when no payment handling is needed, "1" otherwise. It cancels the operation if a
 * project needing handling has ended. After the transaction, each project not flagged "0" gets a
 * payment entry created, so the earlier flag decides the later work.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 
 * <p>保证金管理审核操作插件
 */
public class SrcPayManageAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
    }

    /*
     * 记录每个项目是否需要处理收费明细
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
        super.beforeExecuteOperationTransaction(evt);
        List<ExtendedDataEntity> validExtDataEntities = evt.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject projectObj = extendedDataEntity.getDataEntity();
            // Projects that need no payment handling are flagged "0" and skip the ended-project
            // check.
            if(!FeeManageUtils.isNeedHandlePaypment(projectObj)) {
                getOption().setVariableValue(projectObj.getPkValue().toString(), "0");
                continue;
            }
            getOption().setVariableValue(projectObj.getPkValue().toString(), "1");
            // 如果项目已结束则不可以审核
            if (SrcBidCompTplUtil.isProjectEnded(projectObj)) {
                // One ended project cancels the whole operation, yet the loop goes on and still
                // flags the remaining entities.
                evt.setCancel(true);
                evt.setCancelMessage(ResManager.loadKDString("该寻源项目已完成，不允许进行审核。",
                        "SrcPayManageAuditOp_0", "scm-src-opplugin", new Object[] {}));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] projectObjs = args.getDataEntities();
        for (DynamicObject projectObj : projectObjs) {
            // The flag is read with the same primary-key string used when it was stored; only
            // projects flagged "0" are skipped.
            if(!"0".equals(getOption().getVariableValue(projectObj.getPkValue().toString()))) {
                // 生成付款凭证
                FeeManageUtils.createPaymentEntry(SrmCommonUtil.getPkValue(projectObj));
            }
        }
    }
}
