/*
 * Ranks quotes and suppliers of one project and, when asked, awards results. calculate loads the
 * opened quote rows and the assessment rows through SrcCalcHelper, ranks quotes per item and saves
 * the rows. It then ranks assessment rows per package by summed local tax amount and saves them.
 * The supplier results depend on the quote results set earlier in the same call. getExcludedKeys
 * is shared with the ratio step, so both steps leave out the same suppliers.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * 排名计算（最低价优先）。
 *
 * Quotes of one item (purlist) are ranked by local tax amount, lowest first; the suppliers'
 * assessment rows of one package are ranked by their summed local tax amount, lowest first. Equal
 * values share a rank. Suppliers whose assessment result is "not recommended" or "failed aptitude"
 * are not ranked (rank 0). With isSetResult each item goes to its first-ranked quote (result win,
 * order ratio 100, confirmed quantity = quantity), the other quotes lose, and an assessment row wins
 * when any of its quotes wins.
 */
public class SrcRankFacade {

    /**
     * Holds no state, so one shared instance serves all calls.
     */
    private static final SrcRankFacade INSTANCE = new SrcRankFacade();

    public static SrcRankFacade getInstance() {
        return INSTANCE;
    }

    public void calculate(String entityId, long projectId, SrcGlobalCalcContext gcontext, Boolean isSetResult) {
        SrcCalcContext context = SrcCalcHelper.createContext(entityId, projectId, gcontext,
                Boolean.TRUE.equals(isSetResult));
        DynamicObject[] rows = SrcCalcHelper.loadOpenedRows(context);
        // Without opened quotes nothing is ranked or saved, assessment rows included.
        if (rows.length == 0) {
            return;
        }
        Map<String, DynamicObject> assessMap = SrcCalcHelper.loadAssessRows(context);
        Set<String> excluded = getExcludedKeys(assessMap);

        // 标的报价排名
        Map<Long, List<DynamicObject>> itemRows = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // Quotes of excluded suppliers get rank 0 and, with isSetResult, keep their result,
            // order ratio and confirmed quantity untouched.
            if (excluded.contains(SrcCalcHelper.getAssessKey(row))) {
                row.set("rank", 0);
                continue;
            }
            // Groups quotes by item in load order; rank then re-sorts each list.
            itemRows.computeIfAbsent(row.getLong("purlist_id"), k -> new ArrayList<>()).add(row);
        }
        for (List<DynamicObject> quotes : itemRows.values()) {
            rank(quotes, row -> row.getBigDecimal("localtaxamount"));
            if (context.isSetResult()) {
                // After rank sorted the list, index 0 holds the lowest tax amount; among equal
                // amounts the lowest id comes first, so exactly one quote per item wins even when
                // ranks tie.
                for (int i = 0; i < quotes.size(); i++) {
                    DynamicObject row = quotes.get(i);
                    boolean win = i == 0;
                    String result = (win ? ResultStatusEnums.WIN : ResultStatusEnums.LOSE).getValue();
                    row.set("result", result);
                    row.set("sysresult", result);
                    row.set("orderratio", win ? new BigDecimal(100) : BigDecimal.ZERO);
                    row.set("cfmqty", win ? row.getBigDecimal("qty") : BigDecimal.ZERO);
                }
            }
        }
        // Saves every loaded row, including the excluded ones set to rank 0.
        SaveServiceHelper.save(rows);

        // 供应商排名（按包）
        Map<String, BigDecimal> totals = SrcCalcHelper.sumByAssessKey(context, "localtaxamount");
        Map<Long, List<DynamicObject>> packageAssess = new LinkedHashMap<>();
        for (Map.Entry<String, DynamicObject> entry : assessMap.entrySet()) {
            DynamicObject assessObj = entry.getValue();
            // Suppliers without any summed quote amount also get rank 0, which keeps totals.get
            // non-null in the rank call below.
            if (excluded.contains(entry.getKey()) || !totals.containsKey(entry.getKey())) {
                assessObj.set("rank", 0);
                continue;
            }
            packageAssess.computeIfAbsent(assessObj.getLong("package_id"), k -> new ArrayList<>()).add(assessObj);
        }
        for (List<DynamicObject> assessList : packageAssess.values()) {
            rank(assessList, obj -> totals.get(SrcCalcHelper.getAssessKey(obj)));
        }
        if (context.isSetResult()) {
            // Collects the keys of suppliers with at least one winning quote, read from the
            // results just set on the rows in memory.
            Set<String> winKeys = new HashSet<>();
            for (DynamicObject row : rows) {
                if (ResultStatusEnums.WIN.getValue().equals(row.getString("result"))) {
                    winKeys.add(SrcCalcHelper.getAssessKey(row));
                }
            }
            for (List<DynamicObject> assessList : packageAssess.values()) {
                for (DynamicObject assessObj : assessList) {
                    boolean win = winKeys.contains(SrcCalcHelper.getAssessKey(assessObj));
                    assessObj.set("result", (win ? ResultStatusEnums.WIN : ResultStatusEnums.LOSE).getValue());
                }
            }
        }
        // Saves all assessment rows, including those set to rank 0, which the result step above
        // leaves untouched.
        SrcCalcHelper.save(assessMap.values());
    }

    /** Keys of the assessment rows that are not ranked: result "not recommended" or "failed aptitude". */
    public static Set<String> getExcludedKeys(Map<String, DynamicObject> assessMap) {
        Set<String> excluded = new HashSet<>();
        for (Map.Entry<String, DynamicObject> entry : assessMap.entrySet()) {
            String result = entry.getValue().getString("result");
            // Rows with any other result, including none, are ranked.
            if (ResultStatusEnums.NOTRECOMMEND.getValue().equals(result)
                    || ResultStatusEnums.NOPASSAPTITUDE.getValue().equals(result)) {
                excluded.add(entry.getKey());
            }
        }
        return excluded;
    }

    /** Sorts by value (then id) and sets "rank" 1, 2, ...; equal values share a rank (1, 1, 3). */
    private void rank(List<DynamicObject> objs, Function<DynamicObject, BigDecimal> value) {
        // Both Comparator.comparing and the tie check use BigDecimal.compareTo, so 10.0 and 10.00
        // count as equal; id breaks ties so the order is fixed.
        objs.sort(Comparator.comparing(value).thenComparing(obj -> obj.getLong("id")));
        BigDecimal previous = null;
        int rank = 0;
        for (int i = 0; i < objs.size(); i++) {
            BigDecimal current = value.apply(objs.get(i));
            // The rank jumps to the position only when the value changes: values 10, 10, 12 give
            // ranks 1, 1, 3.
            if (previous == null || current.compareTo(previous) != 0) {
                rank = i + 1;
            }
            objs.get(i).set("rank", rank);
            previous = current;
        }
    }
}
