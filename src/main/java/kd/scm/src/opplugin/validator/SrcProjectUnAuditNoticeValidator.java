/*
 * Blocks un-auditing a sourcing project once invitations have gone out. It first queries the
 * notice entity for a record of this project in submitted status, and only if none exists asks
 * PdsNoticeSupUtil whether suppliers were already notified.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsNoticeSupUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.enums.SrcProjectEnum;

/**
 * 寻源项目反审核校验已发送邀请函或通知
 */
public class SrcProjectUnAuditNoticeValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        QFilter filter = new QFilter("project", "=", billObj.getPkValue());
        filter.and("billstatus", "=", SrcProjectEnum.SUBMIT.getCode());
        // exists only tests for a matching row, so one submitted notice is enough to fail.
        boolean isExist = QueryServiceHelper.exists(PdsNoticeSupUtil.NOTICE_ENTITY, new QFilter[] {
                filter
        });
        // The two checks exclude each other, so at most one message is set, and a submitted notice
        // takes priority over the supplier-notified check.
        if (isExist) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("已提交邀请函，不允许反审核。", "SrcProjectUnAuditNoticeValidator_1", "scm-src-opplugin", new Object[0]));
        } else {
            // 检测是否已通知供应商。
            if (PdsNoticeSupUtil.isNoticeSup(billObj)) {
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("已通知供应商，不允许反审核。", "SrcProjectUnAuditNoticeValidator_0",
                        "scm-src-opplugin", new Object[0]));
            }
        }
    }
}
