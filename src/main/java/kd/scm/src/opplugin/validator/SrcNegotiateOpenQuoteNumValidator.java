/*
 * Blocks an operation on a negotiation bill when too few suppliers have finished quoting in the
 * bill's project and round, under the rule picked by the bill's quotenum value. validate reads
 * quotenum and skips the check when it is empty or "0", or when the given pds_extplugin record is
 * enabled. Otherwise it loads the billstatus of every tnd_quotebill for the same project and
 * turns. verifyFinishNum compares the count of audited quote bills with the rule's minimum, and
 * buildMessage formats the failure text that validate writes into the SrcValidatorData.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcNegotiateOpenQuoteNumValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;
    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject negBillObj = validatorData.getBillObj();
        // A null quotenum becomes the empty string, so it takes the same early return as "0".
        String passType = PdsCommonUtils.object2String((negBillObj.get("quotenum")), "");
        /**
         * 默认 否
         */
        if("".equals(passType) || "0".equals(passType)) {

            return;
        }
        /**
         * 扩展插件启用时不做校验
         */
        if(PdsCommonUtils.isExistEnabledData("pds_extplugin", 1825442498617551872L)) {
            return;

        }
        QFilter qfilters = new QFilter("project", QCP.equals,  SrmCommonUtil.getPkValue(negBillObj.getDynamicObject("project")));
        qfilters.and("turns", QCP.equals, negBillObj.getString("turns"));
        // All quote bills of the round are loaded whatever their status; their total becomes
        // allNum and the audited ones become finishNum.
        DynamicObjectCollection rows = QueryServiceHelper.query("tnd_quotebill", "billstatus", qfilters.toArray());
        // With no quote bills there is nothing to count and the bill passes.
        if(null == rows || rows.size() == 0) {
            return;
        }
        /**
         * 已完成报价的数量
         */
        int finishNum = (int)rows.stream().filter(e-> e.getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())).count();
        StringBuilder sb = this.verifyFinishNum(passType, finishNum, rows.size());

        if(sb.length() > 0) {
            validatorData.setSucced(false);
            validatorData.setMessage(sb.toString());
            return;
        }
        return;
    }

    private StringBuilder verifyFinishNum(String passType, int finishNum, int allNum) {
        StringBuilder sb = new StringBuilder();
        // Any quotenum other than "1", "2" or "3" returns an empty builder, so the bill passes.
        // Example for "3": 4 quote bills with 3 audited gives finishNum 3 < 4, so the message
        // reports 3 against a minimum of 4.
        switch (passType) {
            case "1":
                /**
                 * 当前报价类型需要至少有一家完成报价
                 */
                if(finishNum == 0) {
                    sb.append(this.buildMessage(finishNum, 1));
                }
                break;
            case "2":
                /**
                 * 当前报价类型供应商报价数量必须超过总供应商数量的一半
                 */
                if(finishNum < PdsCommonUtils.getMoreThanHalfCount(allNum)) {
                    sb.append(this.buildMessage(finishNum, PdsCommonUtils.getMoreThanHalfCount(allNum)));
                }
                break;
            case "3":
                /**
                 * 当前报价类型供应商报价数量必须等于总供应商数量
                 */
                if(finishNum < allNum) {
                    sb.append(this.buildMessage(finishNum, allNum));
                }
                break;
            default:
                return sb;
        }
        return sb;
    }

    private StringBuilder buildMessage(int finishNum, int num) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("当前已报价供应商数为(%1$s), 不符合最低要求(%2$s)。", "SrcNegotiateOpenQuoteNumValidator_0", "scm-src-opplugin"), finishNum, num));
        return sb;
    }
}
