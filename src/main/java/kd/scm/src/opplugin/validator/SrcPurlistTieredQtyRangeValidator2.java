/*
 * Checks that each line's quantity lies above qtyfrom and at or below qtyto. The check runs only
 * when the project's tiered type is "2" and the bill's pentitykey is one of four listed keys.
 * validate screens out every other case, then walks the entryentity rows with a running index.
 * verifyRange returns one message per failing row. All row messages are joined, and if there are
 * any the context is marked failed with them.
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

/**
 * 阶梯报价行数量负责判断（标的行-阶梯数量在范围中的校验）
 */
public class SrcPurlistTieredQtyRangeValidator2 implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();
        // "1" is the fallback passed to object2String, and only the value "2" continues past the
        // next check.
        String tieredType = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.tieredtype"), "1");

        // 非指定阶梯报价，无明细的情况都不校验
        if (!"2".equals(tieredType)) {
            return;
        }
        // 指定场景
        Set<String> pentityKeys = PdsCommonUtils.buildSet(new String[] {"src_project", "src_purlist", "tnd_quotebill",
            "tnd_tenderbill"});
        if (!pentityKeys.contains(billObj.getString("pentitykey"))) {
            return;
        }

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0) {
            return;
        }

        // Zero-based counter; verifyRange shows it plus one, so the first row reads as row 1.
        int index = 0;
        StringBuilder message = new StringBuilder();
        for (DynamicObject row : rows) {
            // subIndex is passed as -1, but verifyRange never reads it.
            message.append(verifyRange(row, "qtyfrom", "qtyto", index, -1));
            index++;
        }

        // A non-blank buffer means at least one row failed; otherwise the context is left as it
        // was.
        if (StringUtils.isNotBlank(message.toString())) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }

    /**
     * 进行范围校验
     */
    private StringBuilder verifyRange(DynamicObject row, String qtyFromField, String qtyToField, int index,
        int subIndex) {
        StringBuilder sb = new StringBuilder();
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal fromQty = row.getBigDecimal(qtyFromField);
        BigDecimal toQty = row.getBigDecimal(qtyToField);
        // The lower bound is exclusive and the upper inclusive: with from 10 and to 20, qty 10
        // fails, 15 and 20 pass, and 21 fails.
        if (qty.compareTo(fromQty) <= 0 || qty.compareTo(toQty) > 0) {
            sb.append(MessageFormat.format(
                ResManager.loadKDString("标的行{0}：“数量”应大于“阶梯数量从”，小于或等于“阶梯数量至”。",
                    "SrcPurlistTieredQtyRangeValidator2_1", "scm-src-opplugin", new Object[0]),
                (index + 1)));
            // The newline keeps each failing row's message on its own line once validate appends
            // them.
            sb.append('\n');
        }

        return sb;
    }
}
