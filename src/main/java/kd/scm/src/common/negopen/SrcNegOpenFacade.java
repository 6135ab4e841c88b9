/*
 * Carries a negotiation bill through audit, unaudit and bid opening. Audit and unaudit rewrite
 * entrystatus on the round's purchase-list rows, which loadRoundRows finds by project and
 * parentid. Opening first marks and saves the bill (negOpenHandle), then copies the quoted prices
 * back to the source rows (negDetailsHandle). After the transaction, negOpenAfterTX reruns the
 * project's comprehensive calculation. updateNegBizStatus and the unaudit flag reset only change
 * the bill in memory, so the caller saves it.
 */
package kd.scm.src.common.negopen;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 议价开标。
 *
 * A negotiation bill (src_negotiatebill: project, turns, isquotebidopen, bizstatus) owns the
 * purchase-list rows of its round (src_purlistf7: project, parentid = bill id, srcentryid = the
 * opened row the round row was made from). Audit releases the round rows for quoting; opening
 * copies the round's quoted prices onto the opened rows they came from and recalculates.
 */
public class SrcNegOpenFacade {

    /** the quote fields a negotiation round replaces on the opened rows */
    private static final String[] QUOTE_FIELDS = {"price", "taxprice", "amount", "taxamount", "exrate", "taxrate"};

    /** 线下议价审核：业务状态置为已审核 */
    public static void updateNegBizStatus(DynamicObject negBillObj) {
        negBillObj.set("bizstatus", BillStatusEnum.AUDIT.getVal());
    }

    /** 审核：本轮采购清单行进入待报价 */
    public static void negAuditHandle(DynamicObject negBillObj) {
        setRoundRowStatus(negBillObj, ProjectStatusEnums.TOQUOTE.getValue());
    }

    /** 反审核：本轮采购清单行退出报价，开标标识清除 */
    public static void negUnAuditHandle(DynamicObject negBillObj) {
        // An empty entry status takes the round rows out of quoting; the rows are saved here, but
        // the bill's flag change is not.
        setRoundRowStatus(negBillObj, "");
        negBillObj.set("isquotebidopen", "0");
    }

    /** 开标：议价单标记为已开标并保存（开标操作本身不保存单据） */
    public static void negOpenHandle(DynamicObject negBillObj) {
        negBillObj.set("isquotebidopen", "1");
        negBillObj.set("opendate", TimeServiceHelper.now());
        negBillObj.set("openuser", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {negBillObj});
    }

    /**
     * 开标处理报价明细：each quoted round row (price or tax price above zero) writes its quote onto
     * the opened row it came from, together with the round number.
     */
    public static void negDetailsHandle(DynamicObject negBillObj) {
        DynamicObject[] roundRows = loadRoundRows(negBillObj);
        Map<Long, DynamicObject> quoted = new HashMap<>();
        for (DynamicObject row : roundRows) {
            // A row counts as quoted when either price is above zero; rows with both prices at
            // zero leave their opened row untouched.
            boolean isQuoted = row.getBigDecimal("price").compareTo(BigDecimal.ZERO) > 0
                    || row.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) > 0;
            if (isQuoted && row.getLong("srcentryid") != 0L) {
                // The map is keyed by the source row id. When two round rows point at the same
                // opened row, the one loaded later overwrites the earlier one.
                quoted.put(row.getLong("srcentryid"), row);
            }
        }
        // With nothing quoted, no opened rows are loaded or saved.
        if (quoted.isEmpty()) {
            return;
        }
        // Only the opened rows named by the map keys are loaded, with exactly the fields that are
        // overwritten below.
        DynamicObject[] openedRows = BusinessDataServiceHelper.load(SrcCalcHelper.PURLIST,
                "id,turns," + String.join(",", QUOTE_FIELDS), new QFilter("id", "in", quoted.keySet()).toArray());
        for (DynamicObject openedRow : openedRows) {
            DynamicObject roundRow = quoted.get(openedRow.getLong("id"));
            for (String field : QUOTE_FIELDS) {
                // All six fields are copied as they stand, including zeros: a round row with price
                // 0 and taxprice 113 copies both values.
                openedRow.set(field, roundRow.get(field));
            }
            // The bill's turns records on the opened row which negotiation round its quote came
            // from.
            openedRow.set("turns", negBillObj.get("turns"));
        }
        SaveServiceHelper.save(openedRows);
    }

    /** 开标事务提交后：按议价后的报价重新综合计算 */
    public static void negOpenAfterTX(DynamicObject negBillObj) {
        // Works on the project id, after the opened rows saved in negDetailsHandle carry the new
        // prices.
        SrcCalcHelper.syntheticalCalculate("src_compare", negBillObj.getLong("project_id"));
    }

    private static void setRoundRowStatus(DynamicObject negBillObj, String entryStatus) {
        DynamicObject[] roundRows = loadRoundRows(negBillObj);
        for (DynamicObject row : roundRows) {
            row.set("entrystatus", entryStatus);
        }
        // An empty round gives no save call.
        if (roundRows.length > 0) {
            SaveServiceHelper.save(roundRows);
        }
    }

    private static DynamicObject[] loadRoundRows(DynamicObject negBillObj) {
        QFilter filter = new QFilter("project", "=", negBillObj.getLong("project_id"));
        // parentid is stored as text, so the bill's primary key is converted with String.valueOf
        // before comparing.
        filter.and("parentid", "=", String.valueOf(negBillObj.getPkValue()));
        return BusinessDataServiceHelper.load(SrcCalcHelper.PURLIST,
                "id,srcentryid,entrystatus," + String.join(",", QUOTE_FIELDS), filter.toArray());
    }
}
