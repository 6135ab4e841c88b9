/*
 * Decides which fields to blank when rows are copied into a bill's component data: always a fixed
 * list of result fields, extended with the quote fields only for negotiation bills.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Negotiation (议价) helpers.
 */
public class SrcNegotiateUtil {

    /** Result fields a new purchase-list row never takes over from the row it is copied from. */
    private static final List<String> RESULT_FIELDS = Arrays.asList("id", "result", "sysresult", "rank",
            "orderratio", "cfmqty", "isdiscarded");

    /** Quote fields a supplier fills in again in a new negotiation round. */
    private static final List<String> QUOTE_FIELDS = Arrays.asList("price", "taxprice", "amount", "taxamount",
            "localamount", "localtaxamount");

    /**
     * The fields left empty on the rows copied into the component data (compObj) of the bill: the
     * result fields always, and for a negotiation bill (src_negotiatebill, the component's pentitykey
     * when the bill is not loaded) also the quote fields, which the supplier quotes again.
     */
    public static List<String> getClearFieldList(DynamicObject negBillObj, DynamicObject compObj) {
        List<String> fields = new ArrayList<>(RESULT_FIELDS);
        // The bill's own entity type wins; without a bill, the component's pentitykey is used;
        // with neither, the name is empty and only the seven result fields come back. Example: no
        // bill and a component with pentitykey src_negotiatebill give 7 + 6 = 13 fields.
        String entityName = negBillObj != null ? negBillObj.getDataEntityType().getName()
                : compObj == null ? "" : compObj.getString("pentitykey");
        if ("src_negotiatebill".equals(entityName)) {
            fields.addAll(QUOTE_FIELDS);
        }
        return fields;
    }
}
