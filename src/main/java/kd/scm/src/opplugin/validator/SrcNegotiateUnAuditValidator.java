/*
 * Decides whether a negotiation bill may be unaudited by running three independent checks and
 * joining every failure text into one message. The checks are an audited tnd_quotebill for the
 * bill's project and turns, the bill's isquotebidopen flag, and, for negotiatetype "4" only, a
 * src_vie_turns row of the same project and turns in status "C". Any collected message marks the
 * validation as failed.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.enums.SrcProjectEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 反审核校验
 * 1) 供应商已报价不允许反审核
 * 2) 已开标不允许反审核
 * 3) 竞价已启动不允许反审核
 *
 */
public class SrcNegotiateUnAuditValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject negBillObj = validatorData.getBillObj();
        StringBuilder message = new StringBuilder();
        // Quote bills are matched by project id and round, so an audited quote in another round of
        // the same project does not block.
        QFilter filter = new QFilter("project", QCP.equals, negBillObj.getLong("project.id"));
        filter.and("turns", QCP.equals, negBillObj.getString("turns"));
        filter.and("billstatus", QCP.equals, SrcProjectEnum.AUDIT.getCode());

        if (QueryServiceHelper.exists("tnd_quotebill", filter.toArray())) {
            message.append(ResManager.loadKDString("此议价单供应商已报价，不允许反审核。", "SrcNegotiateUnAuditValidator_1", "scm-src-opplugin"));
        }

        boolean isquotebidopen = negBillObj.getBoolean("isquotebidopen");

        if (isquotebidopen) {
            message.append(ResManager.loadKDString("此议价单已开标，不允许反审核。", "SrcNegotiateUnAuditValidator_2", "scm-src-opplugin"));
        }

        String negType = negBillObj.getString("negotiatetype");
        if(StringUtils.equals(negType, "4")) {
            // src_vie_turns is matched on billid against the project id, not against the
            // negotiation bill's own id.
            QFilter vieFilter = new QFilter("billid", QCP.equals, negBillObj.getLong("project.id"));
            vieFilter.and("turns", QCP.equals, negBillObj.getString("turns"));
            vieFilter.and("turnsbidstatus", QCP.equals, "C");
            if(QueryServiceHelper.exists("src_vie_turns", vieFilter.toArray())) {
                message.append(ResManager.loadKDString("竞价已启动，不允许反审核。", "SrcNegotiateUnAuditValidator_3", "scm-src-opplugin"));
            }
        }

        // Messages are appended without a separator, so two failures read as one continuous text.
        if (message.length() > 0) {
            validatorData.setSucced(false);
            validatorData.setMessage(message.toString());
        }
    }

}
