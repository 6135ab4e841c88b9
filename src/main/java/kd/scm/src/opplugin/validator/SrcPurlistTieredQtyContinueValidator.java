/*
 * Checks that quantity tiers follow on without gaps: each tier must start exactly where the
 * previous one ended. It runs only when tieredtype is not 1 and pentitykey is src_project,
 * src_purlist, tnd_quotebill or tnd_tenderbill. Under tieredtype 2, tiers are adjacent entry rows
 * sharing a materialnane; under 3 or 4, they are the subentryentity rows of each entry row.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPurlistTieredQtyContinueValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // A missing tieredtype is read as 1, which skips the whole check.
        String tieredType = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.tieredtype"), "1");
        if ("1".equals(tieredType)) {
            return;
        }
        Set<String> pentityKeys = PdsCommonUtils.buildSet(new String[] {"src_project", "src_purlist", "tnd_quotebill",
            "tnd_tenderbill"});
        if (!pentityKeys.contains(billObj.getString("pentitykey"))) {
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0) {
            return;
        }
        int index = 0;
        StringBuilder message = new StringBuilder();
        // scoretype is read as 2 when absent.
        String scoretype = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.scoretype"), "2");
        for (DynamicObject row : rows) {
            if ("2".equals(tieredType)) {
                // Each row is compared only with the row directly above, so tiers of one material
                // must sit next to each other.
                if (index > 0 && row.getString("materialnane").equals(rows.get(index - 1).getString("materialnane"))) {
                    // 评分方式为2且父页面为定标单时，不再校验
                    if ("2".equals(scoretype) && "src_decision".equals(context.getView().getParentView().getModel().getDataEntityType().getName())) {
                        return;
                    }
                    // Passing -1 as subIndex selects the entry-row wording in verifyRange.
                    message.append(verifyRange(row, rows.get(index - 1), "qtyfrom", "qtyto", index, -1));
                }
            } else if ("3".equals(tieredType) || "4".equals(tieredType)) {
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
                if (subRows.size() > 0) {
                    int subIndex = 0;
                    for (DynamicObject subRow : subRows) {
                        // The first sub-row of each entry row starts a new chain and is not
                        // compared.
                        if (subIndex > 0) {
                            message.append(verifyRange(subRow, subRows.get(subIndex - 1), "tieredqtyfrom", "tieredqtyto", index, subIndex));
                        }
                        subIndex++;
                    }
                }
            }
            index++;
        }
        if (StringUtils.isNotBlank(message.toString())) {
            // All gathered messages are reported together in one failure.
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }

    /**
     * Returns an empty builder when the pair passes, and skips the pair when both the current
     * start and the previous end are zero or below. Example: previous end 100 passes with start
     * 100, but start 99 or 101 fails. index and subIndex are 0-based and are printed plus one.
     */
    private StringBuilder verifyRange(DynamicObject row, DynamicObject preRow, String qtyFromField, String qtyToField, int index, int subIndex) {
        StringBuilder sb = new StringBuilder();
        if ((row.getBigDecimal(qtyFromField).compareTo(BigDecimal.ZERO) > 0 || preRow.getBigDecimal(qtyToField).compareTo(BigDecimal.ZERO) > 0)) {
            if (row.getBigDecimal(qtyFromField).compareTo(preRow.getBigDecimal(qtyToField)) == 0) {
                return sb;
            }
            if (subIndex > 0) { // 阶梯行
                sb.append(MessageFormat.format(ResManager.loadKDString("标的行{0}的阶梯行{1}：上一行的“阶梯数量至” 应等于 本行的“阶梯数量从”。",
                        "SrcPurlistTieredQtyContinueValidator_6", "scm-src-opplugin"), index + 1, subIndex + 1));
            } else {
                sb.append(MessageFormat.format(ResManager.loadKDString("标的行{0}：上一行的“阶梯数量至”应等于本行的“阶梯数量从”。",
                        "SrcPurlistTieredQtyContinueValidator_5", "scm-src-opplugin"), index + 1));
            }
            sb.append('\n');
        }
        return sb;

    }
}
