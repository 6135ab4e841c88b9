/*
 * Fails a src_project or src_purlist bill when a row's tax-inclusive ceiling is below its
 * tax-exclusive one, for unit price or for amount. Other pentitykey values and empty entries are
 * not checked, and messages for all offending rows are joined with newlines and reported once.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * desc: 最高限价
 **/
public class SrcPurlistMaxPriceValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        String pentitykey = billObj.getString("pentitykey");
        if (Objects.equals(pentitykey, "src_project") ||
                Objects.equals(pentitykey, "src_purlist")) {
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(rows)) {
                return;
            }
            // Starts at 1 so messages carry the row number users see.
            int i = 1;
            StringBuilder sb = new StringBuilder();
            for (DynamicObject row : rows) {
                // && binds tighter than ||, so a row fails when either the price pair or the
                // amount pair fails, and a pair is compared only when both its values are above
                // zero. Example: maxprice 10 with maxtaxprice 9 fails, while maxtaxprice 0 skips
                // the price pair.
                if (row.getBigDecimal("maxprice").compareTo(BigDecimal.ZERO) > 0
                        && row.getBigDecimal("maxtaxprice").compareTo(BigDecimal.ZERO) > 0
                        && row.getBigDecimal("maxprice").compareTo(row.getBigDecimal("maxtaxprice")) > 0
                        || row.getBigDecimal("maxamount").compareTo(BigDecimal.ZERO) > 0
                        && row.getBigDecimal("maxtaxamount").compareTo(BigDecimal.ZERO) > 0
                        && row.getBigDecimal("maxamount").compareTo(row.getBigDecimal("maxtaxamount")) > 0) {
                    sb.append(String.format(ResManager.loadKDString("第%1$s行，含税起标单价（金额）需大于或等于未税起标单价（金额）。",
                            "SrcPurlistMaxPriceValidator_1", "scm-src-opplugin"), i));
                    sb.append('\n');
                }
                // Advances for every row, flagged or not, to keep numbering in step with the
                // entry.
                i++;
            }
            if (StringUtils.isNotBlank(sb.toString())) {
                getUnSuccedResult(context, sb.toString());
            }
        }
    }
}
