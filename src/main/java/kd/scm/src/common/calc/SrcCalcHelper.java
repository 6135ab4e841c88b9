/*
 * Runs the project-level comprehensive calculation and supplies its steps with shared row
 * handling. syntheticalCalculate runs ranking, coefficients and totals in turn with one
 * SrcGlobalCalcContext. Within a step, loadOpenedRows fills the context with opened quote rows and
 * their local amounts. loadAssessRows matches them to one assessment row per package and supplier
 * by a shared key, sumByAssessKey adds up a field by that key, and save writes the changed rows.
 */
package kd.scm.src.common.calc;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.src.common.calc.rank.SrcRankFacade;
import kd.scm.src.common.calc.ratio.SrcRatioFacade;
import kd.scm.src.common.calc.total.SrcTotalFacade;

/**
 * 综合计算：本币金额、排名、系数、合计。
 *
 * Works on the project's opened purchase-list rows (src_purlistf7: project, entrystatus opened, not
 * discarded) and the project's assessment rows (src_bidassess_biz: billid = project, one per package
 * and supplier).
 */
public class SrcCalcHelper {

    public static final String PURLIST = "src_purlistf7";

    public static final String ASSESS = "src_bidassess_biz";

    /** The context of one step for the project; the steps work on the project's rows whatever the bill entity. */
    public static SrcCalcContext createContext(String entityId, long projectId, SrcGlobalCalcContext gcontext,
            boolean isSetResult) {
        // The purchase-list rows stay empty until loadOpenedRows is called with this context.
        SrcCalcContext context = new SrcCalcContext();
        context.setProjectId(projectId);
        context.setGcontext(gcontext);
        context.setSetResult(isSetResult);
        return context;
    }

    public static SrcGlobalCalcContext syntheticalCalculate(String entityId, long projectId) {
        return syntheticalCalculate(entityId, projectId, false);
    }

    /**
     * Ranking, coefficients and totals in that order on one shared outcome. With isSetResult the
     * ranking also awards each item to its first-ranked quote.
     */
    public static SrcGlobalCalcContext syntheticalCalculate(String entityId, long projectId, boolean isSetResult) {
        SrcGlobalCalcContext gcontext = new SrcGlobalCalcContext();
        // Only the ranking may set results; coefficients and totals always get FALSE.
        SrcRankFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.valueOf(isSetResult));
        SrcRatioFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.FALSE);
        SrcTotalFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.FALSE);
        return gcontext;
    }

    /** Id of the temporary supplier with this name; created when none exists yet. */
    public static long getTmpSupplierId(String supplierName) {
        // Lookup and creation both use the trimmed name, so " A " and "A" share one supplier; a
        // null name throws NullPointerException.
        String name = supplierName.trim();
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle("src_supplier_tmp", "id,name",
                new QFilter("name", "=", name).toArray());
        if (supplier == null) {
            supplier = BusinessDataServiceHelper.newDynamicObject("src_supplier_tmp");
            supplier.set("name", name);
            // A new temporary supplier is saved as enabled before its id is read.
            supplier.set("enable", "1");
            SaveServiceHelper.save(new DynamicObject[] {supplier});
        }
        return supplier.getLong("id");
    }

    /**
     * Loads the project's opened, not discarded purchase-list rows into the context and computes
     * their local amounts. Without such rows the calculation is marked not allowed and failed.
     */
    public static DynamicObject[] loadOpenedRows(SrcCalcContext context) {
        QFilter filter = new QFilter("project", "=", context.getProjectId());
        filter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        filter.and("isdiscarded", "!=", "1");
        // Rows are ordered by id, so every step sees them in the same order.
        DynamicObject[] rows = BusinessDataServiceHelper.load(PURLIST, "id,package,supplier,suppliertype,purlist,"
                + "currency,qty,price_uom,exrate,price,taxprice,amount,taxamount,localprice,localtaxprice,localamount,"
                + "localtaxamount,rank,result,sysresult,orderratio,cfmqty", filter.toArray(), "id");
        context.setPurlistObjs(rows);
        if (rows.length == 0) {
            SrcGlobalCalcContext gcontext = context.getGcontext();
            // The context must carry a gcontext. Without rows the flag is set to 0, the run is
            // marked failed, and local amounts are not computed.
            gcontext.setIsAllowSynthCalc(0);
            gcontext.setSucced(false);
            // A message already present, e.g. from an earlier step, is kept instead of adding this
            // one.
            if (gcontext.getMessage().length() == 0) {
                gcontext.getMessage().append(ResManager.loadKDString("项目没有已开标的有效报价，不允许综合计算。",
                        "SrcCalcHelper_0", "scm-src-common"));
            }
            return rows;
        }
        // Runs only after the rows are stored on the context, since the calculator takes the
        // context, not the array.
        new SrcCalcLocalAmount().calcLocalPriceAndAmount(context);
        return rows;
    }

    /**
     * The project's assessment rows by {@link #getAssessKey}; a row is added (unsaved) for every
     * package and supplier of the context's purchase-list rows that has none.
     */
    public static Map<String, DynamicObject> loadAssessRows(SrcCalcContext context) {
        Map<String, DynamicObject> assessMap = new LinkedHashMap<>();
        DynamicObject[] assessObjs = BusinessDataServiceHelper.load(ASSESS, "id,package,supplier,suppliertype,result,"
                + "rank,priceratio,pricescore,sumamount,sumtaxamount,sumscore",
                new QFilter("billid", "=", context.getProjectId()).toArray(), "id");
        for (DynamicObject assessObj : assessObjs) {
            // Should two stored rows share a key, the later, higher-id one stays in the map.
            assessMap.put(getAssessKey(assessObj), assessObj);
        }
        // Map order is stored rows first, then new rows in purchase-list order. New rows are not
        // saved here; persisting them is left to the caller, e.g. through save.
        for (DynamicObject row : context.getPurlistObjs()) {
            String key = getAssessKey(row);
            if (!assessMap.containsKey(key)) {
                DynamicObject assessObj = BusinessDataServiceHelper.newDynamicObject(ASSESS);
                assessObj.set("billid", context.getProjectId());
                // A package of 0 is left unset, so the new row's key still starts with 0.
                if (row.getLong("package_id") != 0L) {
                    assessObj.set("package", row.getLong("package_id"));
                }
                assessObj.set("suppliertype", row.getString("suppliertype"));
                assessObj.set("supplier", row.getLong("supplier_id"));
                assessObj.set("rank", 0);
                assessMap.put(key, assessObj);
            }
        }
        return assessMap;
    }

    /** package id | supplier id of a purchase-list or assessment row */
    public static String getAssessKey(DynamicObject obj) {
        // Example: package 10 and supplier 55 give "10|55"; a row without a package gives "0|55",
        // matching an assessment row without a package.
        return obj.getLong("package_id") + "|" + obj.getLong("supplier_id");
    }

    /** sum of one decimal field per assessment key over the context's rows */
    public static Map<String, BigDecimal> sumByAssessKey(SrcCalcContext context, String field) {
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject row : context.getPurlistObjs()) {
            // Two rows keyed "10|55" with 100 and 50 give 150; the field must be non-null on every
            // row, as merge rejects a null value.
            sums.merge(getAssessKey(row), row.getBigDecimal(field), BigDecimal::add);
        }
        return sums;
    }

    public static void save(Iterable<DynamicObject> objs) {
        java.util.List<DynamicObject> list = new java.util.ArrayList<>();
        objs.forEach(list::add);
        // An empty input makes no save call.
        if (!list.isEmpty()) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }
}
