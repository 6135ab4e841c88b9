/*
 * Derives from a bill's open type how technical and commercial evaluation are split. getOpenType
 * prefers the bill's own opentype and otherwise queries it from the project. The public checks
 * combine it with whether the bill is src_compare. isUnNeedPushBizScoreTask instead reads the
 * project's evaluation settings rows.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Bid-evaluation (评标) helpers. Open types of a project: "1" technical and commercial bids
 * together, "2" technical first then commercial, "3" open on quoting, "4" technical and commercial
 * in parallel. Index base type "2" is the commercial (business) index.
 */
public class SrcBidAssessUtils {

    /**
     * Business indexes are left out of the bill's scoring when the project opens the commercial bid
     * on its own (open type "2" or "4"), except on the commercial bill (src_compare) itself.
     */
    public static boolean isNeedExcludeBizIndex(DynamicObject billObj) {
        String openType = getOpenType(billObj);
        // Example: open type "2" on a src_bidassess bill gives true, the same type on src_compare
        // gives false, and type "1" always gives false.
        return ("2".equals(openType) || "4".equals(openType)) && !isCompareBill(billObj);
    }

    /** The bill is the commercial side (src_compare) of a project opened in parallel (type "4"). */
    public static boolean isParallelOpenBiz(DynamicObject billObj) {
        return "4".equals(getOpenType(billObj)) && isCompareBill(billObj);
    }

    /** The bill is the technical side (any bill but src_compare) of a project opened in parallel (type "4"). */
    public static boolean isParallelOpenTec(DynamicObject billObj) {
        return "4".equals(getOpenType(billObj)) && !isCompareBill(billObj);
    }

    /**
     * No business score task is pushed when every index of the project's evaluation settings
     * (src_bidopenconfig rows with a scheme) is a business index not scored by the scorers
     * (isbizscore off).
     */
    public static boolean isUnNeedPushBizScoreTask(long projectId) {
        // The "scheme > 0" condition keeps only the setting rows that have an evaluation scheme.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopenconfig", "indextype.basetype,isbizscore",
                new QFilter[] {new QFilter("billid", "=", projectId).and("scheme", ">", 0)});
        // No setting rows gives false, so the business score task is still pushed.
        if (rows.isEmpty()) {
            return false;
        }
        for (DynamicObject row : rows) {
            // A single technical index, or a single business index that the scorers score, is
            // enough to need the task.
            if (!"2".equals(row.getString("indextype.basetype")) || row.getBoolean("isbizscore")) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCompareBill(DynamicObject billObj) {
        return "src_compare".equals(billObj.getDataEntityType().getName());
    }

    /** The bill's open type, else its project's (src_project with the bill's id, or its project). */
    private static String getOpenType(DynamicObject billObj) {
        String openType = billObj.getString("opentype");
        if (!openType.isEmpty()) {
            return openType;
        }
        // The bill's project reference is used when set; otherwise its own primary key, for bills
        // that share the project's id.
        long projectId = billObj.getLong("project.id") != 0L ? billObj.getLong("project.id")
                : SrmCommonUtil.getPkValue(billObj);
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "opentype",
                new QFilter[] {new QFilter("id", "=", projectId)});
        // No project found gives "", which makes every open-type check false.
        return projectObj == null ? "" : projectObj.getString("opentype");
    }
}
