/*
 * Checks that each quantity tier starts below where it ends, testing every tier on its own rather
 * than against a neighbour. It runs only when tieredtype is not 1 and pentitykey is src_project,
 * src_purlist, tnd_quotebill or tnd_tenderbill. With tieredtype 2, each entry row's qtyfrom and
 * qtyto are tested; with 3 or 4, each subentryentity row's tieredqtyfrom and tieredqtyto are.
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

public class SrcPurlistTieredQtyRangeValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // A missing tieredtype is taken as 1, which ends validation at once.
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
        for (DynamicObject row : rows) {
            if ("2".equals(tieredType)) {
                // Passing -1 as subIndex selects the entry-row message.
                message.append(verifyRange(row, "qtyfrom", "qtyto", index, -1));
            } else if ("3".equals(tieredType) || "4".equals(tieredType)) {
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
                if (subRows.size() > 0) {
                    int subIndex = 0;
                    for (DynamicObject subRow : subRows) {
                        // A last sub-row whose tieredqtyto is zero is written back as 999999999 on
                        // the bill itself before testing, so a last tier from 500 to 0 becomes 500
                        // to 999999999 and passes.
                        if (subIndex == subRows.size() - 1 && subRow.getBigDecimal("tieredqtyto").compareTo(BigDecimal.ZERO) == 0) {
                            subRow.set("tieredqtyto", 999999999);
                        }
                        message.append(verifyRange(subRow, "tieredqtyfrom", "tieredqtyto", index, subIndex));
                        subIndex++;
                    }
                }
            }
            index++;
        }
        if (StringUtils.isNotBlank(message.toString())) {
            // Every collected message is reported together once the loops end.
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }

    /**
     * A row is flagged when its start or end is above zero and its start is not below its end; a
     * row with both values at zero is skipped. Example: 10 to 10 and 20 to 10 fail, while 10 to 20
     * passes.
     */
    private StringBuilder verifyRange(DynamicObject row, String qtyFromField, String qtyToField, int index, int subIndex) {
        StringBuilder sb = new StringBuilder();
        if ((row.getBigDecimal(qtyFromField).compareTo(BigDecimal.ZERO) > 0 || row.getBigDecimal(qtyToField)
            .compareTo(BigDecimal.ZERO) > 0) && row.getBigDecimal(qtyFromField).compareTo(row.getBigDecimal(qtyToField)) >= 0) {
            // Sub-rows pass their 0-based position, including 0, so >= 0 separates them from entry
            // rows, which pass -1.
            if (subIndex >= 0) { // 阶梯行
                sb.append(MessageFormat
                    .format(ResManager.loadKDString("标的行{0}的阶梯行{1}：“阶梯数量从”应小于“阶梯数量至”。", "SrcPurlistTieredQtyRangeValidator_5", "scm-src-opplugin"),
                        index + 1, subIndex + 1));
            } else {
                sb.append(MessageFormat
                    .format(ResManager.loadKDString("标的行{0}：“阶梯数量从”应小于“阶梯数量至”。", "SrcPurlistTieredQtyRangeValidator_4", "scm-src-opplugin"),
                        index + 1));
            }
            sb.append('\n');
        }
        return sb;

    }
}
