/*
 * Computes each purchase-list row's amounts in the row's currency and in local currency, working
 * only in memory on the rows the context supplies. calcLocalPriceAndAmount first derives amount
 * and tax amount through calcAmount. It rounds them to the currency precision from getAmtScale.
 * Only then does it convert prices and those fresh amounts with the row's exchange rate, so local
 * amounts always follow the recomputed amounts.
 */
package kd.scm.src.common.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 本币单价、金额计算：金额 = 单价 × 数量（÷ 价格单位），本币 = 原币 × 汇率。
 */
public class SrcCalcLocalAmount {

    /**
     * Decimal places of local unit prices; amounts use the currency's precision instead.
     */
    private static final int PRICE_SCALE = 6;

    /**
     * Fills amount/taxamount (when a price is quoted) and localprice, localtaxprice, localamount,
     * localtaxamount on the context's purchase-list rows. Nothing is saved here.
     */
    public void calcLocalPriceAndAmount(SrcCalcContext context) {
        for (DynamicObject row : context.getPurlistObjs()) {
            BigDecimal exrate = row.getBigDecimal("exrate");
            // A zero or negative rate is treated as 1, so local values then equal the quoted ones.
            if (exrate.compareTo(BigDecimal.ZERO) <= 0) {
                exrate = BigDecimal.ONE;
            }
            int amtScale = getAmtScale(row);
            BigDecimal amount = calcAmount(row, "price", "amount", amtScale);
            BigDecimal taxAmount = calcAmount(row, "taxprice", "taxamount", amtScale);
            row.set("amount", amount);
            row.set("taxamount", taxAmount);
            row.set("localprice", row.getBigDecimal("price").multiply(exrate).setScale(PRICE_SCALE, RoundingMode.HALF_UP));
            row.set("localtaxprice",
                    row.getBigDecimal("taxprice").multiply(exrate).setScale(PRICE_SCALE, RoundingMode.HALF_UP));
            row.set("localamount", amount.multiply(exrate).setScale(amtScale, RoundingMode.HALF_UP));
            row.set("localtaxamount", taxAmount.multiply(exrate).setScale(amtScale, RoundingMode.HALF_UP));
        }
    }

    /** price × qty (÷ price unit); a row quoted by amount only keeps its amount */
    private BigDecimal calcAmount(DynamicObject row, String priceField, String amountField, int amtScale) {
        BigDecimal price = row.getBigDecimal(priceField);
        // A zero price means the row was quoted by amount, so the stored amount is returned as is,
        // without rounding.
        if (price.compareTo(BigDecimal.ZERO) == 0) {
            return row.getBigDecimal(amountField);
        }
        // The product is rounded before the price-unit division: price 12.5, qty 3 and scale 2
        // give 37.50, and a price_uom of 10 then gives 3.75.
        BigDecimal amount = price.multiply(row.getBigDecimal("qty")).setScale(amtScale, RoundingMode.HALF_UP);
        BigDecimal priceUom = row.getBigDecimal("price_uom");
        // A zero price unit would make the division fail, so it means no division at all.
        if (priceUom.compareTo(BigDecimal.ZERO) != 0) {
            amount = amount.divide(priceUom, amtScale, RoundingMode.HALF_UP);
        }
        return amount;
    }

    /** amount precision of the row's currency, 2 when the row has none */
    private int getAmtScale(DynamicObject row) {
        DynamicObject currency = row.getDynamicObject("currency");
        int scale = currency == null ? 0 : currency.getInt("amtprecision");
        // A missing currency or a precision of 0 or below falls back to 2 places.
        return scale > 0 ? scale : 2;
    }
}
