/*
 * Recomputes the amount of each line of a supplier's tender or quote and rejects the bill when a
 * stored amount differs from the recomputed one. getCalPro picks tax-inclusive or tax-exclusive
 * figures from the header's decision type and tax entry type. isCalRight then rebuilds the line
 * amount from unit price, quantity, currency precision and price unit. Mismatching lines are
 * listed by 1-based row number in one combined message.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 投标清单校验金额计算正确性
 *
 */
public class SrcPurListStandCalValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        String pentitykey = billObj.getString("pentitykey");
        // Bills owned by any other entity, as identified by pentitykey, are not checked.
        if (!Objects.equals(pentitykey, "tnd_quotebill") && !Objects.equals(pentitykey, "tnd_tenderbill")) {
            return;
        }
        // The formula column depends only on the header, so it is chosen once for all lines.
        String calPro = getCalPro(billObj);
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        // i counts every row, passing or not, so each reported number matches the row's position
        // in the table.
        int i = 1;
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : rows) {
            if (!isCalRight(row, calPro)){
                sb.append(String.format(ResManager.loadKDString("第%1$s行报价未税金额/价税合计与实际公式计算不一致，请重新录入报价。","SrcPurListStandCalValidator_0", "scm-src-opplugin", new Object[0]),i));
                sb.append('\n');
            }
            i++;
        }
        if (StringUtils.isNotBlank(sb.toString())){
            getUnSuccedResult(context,sb.toString());
        }
    }

    /**
     * 金额 = 单价 * 数量（按币别精度取舍），价格单位不为零时再除以价格单位，与当前行金额比较
     */
    private boolean isCalRight(DynamicObject row, String calPro) {
        BigDecimal qty = row.getBigDecimal("qty");
        int amtScale = getAmtPrecision(row);
        // Either tax key selects the tax-inclusive comparison: price times quantity is rounded
        // half-up to the currency's amount precision, so 10.5 × 3 at scale 2 gives 31.50.
        if ("taxprice".equals(calPro) || "taxamount".equals(calPro)) {
            // 获取含税单价（原币）
            BigDecimal taxPrice = row.getBigDecimal("taxprice");
            BigDecimal taxAmount = taxPrice.multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);

            Object priceUomObj = row.get("price_uom");
            BigDecimal priceUom = null == priceUomObj ? BigDecimal.ZERO :new BigDecimal(String.valueOf(priceUomObj));
            // A missing or zero price unit leaves the amount undivided; otherwise the division
            // keeps the rounded amount's scale, so 31.50 / 2 gives 15.75.
            if (BigDecimal.ZERO.compareTo(priceUom) != 0) {
                // 价格单位
                taxAmount = taxAmount.divide(priceUom, RoundingMode.HALF_UP);
            }
            BigDecimal currTaxAmount = row.getBigDecimal("taxamount");
            // compareTo ignores scale, so a stored 31.5 equals the computed 31.50.
            if (taxAmount.compareTo(currTaxAmount) != 0) {
                return false;
            }
        } else if ("price".equals(calPro) || "amount".equals(calPro)) {
            // 获取不含税单价（原币）
            BigDecimal price = row.getBigDecimal("price");
            BigDecimal amount = price.multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);

            Object priceUomObj = row.get("price_uom");
            BigDecimal priceUom = null == priceUomObj ? BigDecimal.ZERO : new BigDecimal(String.valueOf(priceUomObj));
            if (BigDecimal.ZERO.compareTo(priceUom) != 0) {
                // 价格单位
                amount = amount.divide(priceUom, RoundingMode.HALF_UP);
            }
            BigDecimal currAmount = row.getBigDecimal("amount");
            if (amount.compareTo(currAmount) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验计算公式列
     *
     * @param billObj
     * @return taxprice：含税单价 price：不含税单价 amount:不含税金额 taxamount:含税金额
     */
    private String getCalPro(DynamicObject billObj) {
        // 价格录入方式
        String taxType = billObj.getString("taxtype");
        // 决标方式
        String decisionType = billObj.getString("decisiontype");
        String calPro = "";
        // Decision type "2" selects an amount key and any other value a price key, while tax type
        // "2" switches either one to the tax-exclusive column. isCalRight treats a price key and
        // its amount key alike, so both compare the stored amount.
        if ("2".equals(decisionType)) {
            calPro = "taxamount";
            // 不含税录入
            if ("2".equals(taxType)) {
                calPro = "amount";
            }
        } else {
            calPro = "taxprice";
            // 不含税录入
            if ("2".equals(taxType)) {
                calPro = "price";
            }
        }
        return calPro;
    }

    private int getAmtPrecision(DynamicObject row) {
        // Six decimal places are used when the line has no currency object.
        int amtPrecision = 6;
        // 获取币别精度
        Object currency = row.get("currency");
        if (currency instanceof DynamicObject) {
            DynamicObject curr = (DynamicObject) currency;
            amtPrecision = curr.getInt("amtprecision");
        }
        return amtPrecision;
    }
}
