/*
 * Adds evaluation scores to price scores on the assessment rows and writes the awarded totals onto
 * the calculating bill. calculate sums the scores of scored tasks by assessment key and adds each
 * sum to the pricescore already stored on the row. The ratio step must therefore have run for that
 * price score to be current. It then saves the rows and totals the winning quotes into the bill
 * loaded by project id.
 */
package kd.scm.src.common.calc.total;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * 合计计算。
 *
 * Each assessment row gets sumscore = pricescore + the scores of the supplier's scored tasks in
 * the package (src_scoretask: project, package, supplier, bizstatus scored, sumscore). The bill of
 * the calculating entity (id = project id) gets the awarded totals: sumamount / sumtaxamount = sum
 * over winning quotes of local amount × order ratio / 100.
 */
public class SrcTotalFacade {

    private static final SrcTotalFacade INSTANCE = new SrcTotalFacade();

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public static SrcTotalFacade getInstance() {
        return INSTANCE;
    }

    public void calculate(String entityId, long projectId, SrcGlobalCalcContext gcontext, Boolean isSetResult) {
        SrcCalcContext context = SrcCalcHelper.createContext(entityId, projectId, gcontext,
                Boolean.TRUE.equals(isSetResult));
        DynamicObject[] rows = SrcCalcHelper.loadOpenedRows(context);
        // Without opened quotes, neither scores nor bill totals are written.
        if (rows.length == 0) {
            return;
        }
        // 评分合计
        Map<String, BigDecimal> scores = new HashMap<>();
        QFilter scoreFilter = new QFilter("project", "=", projectId);
        // The query filters by project and status only; grouping comes from the key used below.
        scoreFilter.and("bizstatus", "=", SrmScoreStatusEnum.SCORED.getValue());
        for (DynamicObject task : BusinessDataServiceHelper.load("src_scoretask", "id,package,supplier,sumscore",
                scoreFilter.toArray())) {
            // Several tasks sharing one key add up into one score.
            scores.merge(SrcCalcHelper.getAssessKey(task), task.getBigDecimal("sumscore"), BigDecimal::add);
        }
        Map<String, DynamicObject> assessMap = SrcCalcHelper.loadAssessRows(context);
        for (Map.Entry<String, DynamicObject> entry : assessMap.entrySet()) {
            DynamicObject assessObj = entry.getValue();
            // A supplier without scored tasks keeps just its price score.
            assessObj.set("sumscore", assessObj.getBigDecimal("pricescore")
                    .add(scores.getOrDefault(entry.getKey(), BigDecimal.ZERO)));
        }
        SrcCalcHelper.save(assessMap.values());

        // 单据中标总价
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, entityId);
        // With no bill, the assessment scores are still saved; only the totals are skipped.
        if (billObj == null) {
            return;
        }
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (ResultStatusEnums.WIN.getValue().equals(row.getString("result"))) {
                // The order ratio is a percent turned into a share at 6 places: a ratio of 40 and
                // a local amount of 1000 add 400.
                BigDecimal share = row.getBigDecimal("orderratio").divide(HUNDRED, 6, RoundingMode.HALF_UP);
                sumAmount = sumAmount.add(row.getBigDecimal("localamount").multiply(share));
                sumTaxAmount = sumTaxAmount.add(row.getBigDecimal("localtaxamount").multiply(share));
            }
        }
        // Rounding to 2 places happens once, after summing, so the per-row shares are never
        // rounded.
        billObj.set("sumamount", sumAmount.setScale(2, RoundingMode.HALF_UP));
        billObj.set("sumtaxamount", sumTaxAmount.setScale(2, RoundingMode.HALF_UP));
        SaveServiceHelper.save(new DynamicObject[] {billObj});
    }
}
