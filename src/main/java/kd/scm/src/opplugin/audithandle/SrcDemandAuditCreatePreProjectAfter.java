/*
 * Finds the saved-status pre-project whose source is this bill and submits it, then audits it.
 * SrcDemandAuditCreatePreProject saves its bill in that state, with source set to the demand id.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
*  审核后：自动提交、审核预申请单<p>
*/
public class SrcDemandAuditCreatePreProjectAfter implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 源单为本单且单据状态为保存的预申请单
        QFilter qfilter = new QFilter("source", "=", context.getBillId());
        // The save-status filter skips pre-projects already submitted, so a repeat run does not
        // resubmit them.
        qfilter.and("billstatus", "=", BillStatusEnum.SAVE.getVal());
        DynamicObject billObj = QueryServiceHelper.queryOne("src_preproject", "id", qfilter.toArray());
        if (null == billObj) {
            return;
        }
        // queryOne returned only the id, so the whole bill is loaded before the operations run on
        // it.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(billObj.getLong("id"),
                "src_preproject");
        // 提交
        PdsCommonUtils.doOperation(projectObj, "submit");
        // 审核
        PdsCommonUtils.doOperation(projectObj, "audit");
    }

}
