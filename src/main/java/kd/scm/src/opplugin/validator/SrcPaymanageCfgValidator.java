/*
 * Checks that a project's fee configuration has the amounts its fee way and fee item need.
 * validate returns early and sets needValidate to false in three cases: the project template lacks
 * the src_paymanage_cfg component, no src_paymanage_cfg record exists under the project's id, or
 * feeway is unset or C020701. Otherwise it requires a fee item, then checks amounts either on the
 * configuration itself for C020702 or on each entrypackage row for C020703. Every failure is
 * collected into one message.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPaymanageCfgValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        StringBuilder verifyMessage = new StringBuilder();
        long projectId = SrmCommonUtil.getPkValue(validatorData.getBillObj());

        // 是否包含收费单元
        List<String> compKeys = TemplateUtil.getCompKeyList(validatorData.getBillObj());
        // Clearing needValidate tells later validators that read the flag, such as
        // SrcPaymanageCfgSupplierValidator, that no fee check applies.
        if (!compKeys.contains("src_paymanage_cfg")) {
            validatorData.setNeedValidate(false);
            return;
        }
        // The fee configuration is loaded by the project's id, so it shares its primary key with
        // the project.
        DynamicObject feeCfgObj = BusinessDataServiceHelper.loadSingle(projectId, "src_paymanage_cfg");
        // 未找到收费配置则不做校验
        if (null == feeCfgObj) {
            validatorData.setNeedValidate(false);
            return;
        }
        String feeway = feeCfgObj.getString("feeway.number");
        // 收费方式未设置或为C020701时无需校验
        if (null == feeway || "C020701".equals(feeway)) {
            validatorData.setNeedValidate(false);
            return;
        }
        String feeItemId = feeCfgObj.getString("feeitem.id");
        String feeItem = feeCfgObj.getString("feeitem");
        // A missing fee item is reported, but the amount checks still run, so one message can name
        // several problems.
        if(null == feeItem || feeItem.trim().length() == 0) {
            verifyMessage.append(ResManager.loadKDString("请先录入收费项。", "SrcPaymanageCfgValidator_0", "scm-src-opplugin"));
        }
        // Under C020702 the amounts sit on the configuration itself, and a value of zero or below
        // counts as not entered.
        if ("C020702".equals(feeway)) {
            // The fee item id picks which amount is required: docamount for this id, feeamount for
            // the next id, and both for any other id.
            if ("775219867547625472".equals(feeItemId)) {// 标书费
                if (feeCfgObj.getBigDecimal("docamount").compareTo(BigDecimal.ZERO) <= 0) {
                    verifyMessage.append(ResManager.loadKDString("请先录入标书费。", "SrcPaymanageCfgValidator_1", "scm-src-opplugin"));
                }
            } else if ("775220031326809088".equals(feeItemId)) {// 投标保证金
                if (feeCfgObj.getBigDecimal("feeamount").compareTo(BigDecimal.ZERO) <= 0) {
                    verifyMessage.append(ResManager.loadKDString("请先录入投标保证金。", "SrcPaymanageCfgValidator_2", "scm-src-opplugin"));
                }
            } else {
                // 标书费+投标保证金
                if (feeCfgObj.getBigDecimal("feeamount").compareTo(BigDecimal.ZERO) <= 0 
                        || feeCfgObj.getBigDecimal("docamount").compareTo(BigDecimal.ZERO) <= 0) {
                    verifyMessage.append(ResManager.loadKDString("请先录入标书费及投标保证金。", "SrcPaymanageCfgValidator_3", "scm-src-opplugin"));
                }
            }
        } else if ("C020703".equals(feeway)) {
            // Under C020703 each package row carries its own amounts, and a missing or empty
            // entrypackage produces no message. Example: with the first fee item id and a package
            // P1 whose packdocamount is 0, the message gets one sentence naming P1.
            DynamicObjectCollection rows = feeCfgObj.getDynamicObjectCollection("entrypackage");
            if (rows != null && rows.size() > 0) {
                for (DynamicObject row : rows) {
                    // The same three-way choice on the fee item id is repeated for every package
                    // row, using the pack-prefixed amounts.
                    if ("775219867547625472".equals(feeItemId)) {// 标书费
                        if (row.getBigDecimal("packdocamount").compareTo(BigDecimal.ZERO) <= 0) {
                            verifyMessage.append(String.format(ResManager.loadKDString("%s的收费项为标书费，但未录入标书费。", "SrcPaymanageCfgValidator_11", "scm-src-opplugin")
                                    , row.getString("package.packagename")));
                        }
                    } else if ("775220031326809088".equals(feeItemId)) {// 投标保证金
                        if (row.getBigDecimal("packfeeamount").compareTo(BigDecimal.ZERO) <= 0) {
                            verifyMessage.append(String.format(ResManager.loadKDString("%s的收费项为投标保证金，但未录入投标保证金。", "SrcPaymanageCfgValidator_12", "scm-src-opplugin")
                                    , row.getString("package.packagename")));
                        }
                    } else {
                        // 标书费+投标保证金
                        if (row.getBigDecimal("packfeeamount").compareTo(BigDecimal.ZERO) <= 0 
                                || row.getBigDecimal("packdocamount").compareTo(BigDecimal.ZERO) <= 0) {
                            verifyMessage.append(String.format(ResManager.loadKDString("%s的收费项为标书费+投标保证金，但未录入标书费及投标保证金。", "SrcPaymanageCfgValidator_13", "scm-src-opplugin")
                                    , row.getString("package.packagename")));
                        }
                    }
                }
            }
        }
        // Fee ways other than C020702 and C020703 arrive here with only the fee item check done.
        // The per-package sentences are joined without separators.
        if (verifyMessage.length() > 0) {
            validatorData.setMessage(verifyMessage.toString());
            validatorData.setSucced(false);
        }

    }
}
