/*
 * Blocks un-auditing a sourcing project while any asynchronous bid-issuing task recorded for it
 * under the srcprojectaudit task type has not succeeded.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcTaskDataUtil;

/**
 * 寻源项目反审核,异步发标任务未执行成功，不允许反审核
 *
 */
public class SrcProjectUnAuditAutoTaskValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();
        // The lookup is keyed by the project's primary key; on a hit, the context is marked failed
        // with a message that points to the task processing log.
        if (SrcTaskDataUtil.isExisitsUnSuccessTask(billObj.getPkValue(), "srcprojectaudit")){
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("异步发标任务未执行成功，不允许反审核，请通过：日志查询-->任务处理日志，查看详情。","SrcProjectUnAuditAutoTaskValidator_1", "scm-src-opplugin", new Object[0]));
        }
    }
}
