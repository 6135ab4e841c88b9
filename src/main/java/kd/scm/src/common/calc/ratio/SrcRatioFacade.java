/*
 * Computes each supplier's price totals, price coefficient and price score per package and stores
 * them on the assessment rows. The quote sums come from SrcCalcHelper.sumByAssessKey. The package
 * minimum leaves out the suppliers that SrcRankFacade.getExcludedKeys names. Every assessment row,
 * excluded or not, is then written and saved.
 */
package kd.scm.src.common.calc.ratio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.calc.rank.SrcRankFacade;

/**
 * 系数（公式）计算。
 *
 * Each assessment row gets its supplier's quoted totals in the package (sumamount, sumtaxamount:
 * sums of the local amounts of its opened quotes), the price coefficient priceratio = lowest
 * positive sumtaxamount of the package's suppliers that ranking does not leave out / own
 * sumtaxamount, and pricescore = priceratio × 100.
 */
public class SrcRatioFacade {

    private static final SrcRatioFacade INSTANCE = new SrcRatioFacade();

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public static SrcRatioFacade getInstance() {
        return INSTANCE;
    }

    public void calculate(String entityId, long projectId, SrcGlobalCalcContext gcontext, Boolean isSetResult) {
        SrcCalcContext context = SrcCalcHelper.createContext(entityId, projectId, gcontext,
                Boolean.TRUE.equals(isSetResult));
        // The opened rows serve only as a guard: without any, nothing is written.
        if (SrcCalcHelper.loadOpenedRows(context).length == 0) {
            return;
        }
        Map<String, DynamicObject> assessMap = SrcCalcHelper.loadAssessRows(context);
        Map<String, BigDecimal> amounts = SrcCalcHelper.sumByAssessKey(context, "localamount");
        Map<String, BigDecimal> taxAmounts = SrcCalcHelper.sumByAssessKey(context, "localtaxamount");

        // 包内最低报价
        Set<String> excluded = SrcRankFacade.getExcludedKeys(assessMap);
        Map<Long, BigDecimal> packageMin = new HashMap<>();
        for (Map.Entry<String, BigDecimal> entry : taxAmounts.entrySet()) {
            // Zero or negative totals are skipped, so a package minimum is always positive.
            if (entry.getValue().compareTo(BigDecimal.ZERO) > 0 && !excluded.contains(entry.getKey())) {
                // Expects each summed key to have an assessment row in assessMap.
                long packageId = assessMap.get(entry.getKey()).getLong("package_id");
                packageMin.merge(packageId, entry.getValue(), BigDecimal::min);
            }
        }
        for (Map.Entry<String, DynamicObject> entry : assessMap.entrySet()) {
            DynamicObject assessObj = entry.getValue();
            BigDecimal taxAmount = taxAmounts.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            BigDecimal min = packageMin.get(assessObj.getLong("package_id"));
            // Example: a package minimum of 900 and an own total of 1000 give 0.9000 and a score
            // of 90.00; no minimum, or a total of 0 or below, gives 0.
            BigDecimal ratio = min == null || taxAmount.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO
                    : min.divide(taxAmount, 4, RoundingMode.HALF_UP);
            // Suppliers without quotes get zero sums.
            assessObj.set("sumamount", amounts.getOrDefault(entry.getKey(), BigDecimal.ZERO));
            assessObj.set("sumtaxamount", taxAmount);
            assessObj.set("priceratio", ratio);
            assessObj.set("pricescore", ratio.multiply(HUNDRED).setScale(2, RoundingMode.HALF_UP));
        }
        // Excluded suppliers are saved too, with a coefficient computed against the minimum of the
        // others.
        SrcCalcHelper.save(assessMap.values());
    }
}
