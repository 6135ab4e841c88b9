/*
 * Tells whether qualification bids are open by reading a boolean flag from the bill in hand or,
 * when the bill lacks the field, from its stored copy found by primary key.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Qualification-review (资审) helpers.
 */
public class PdsAptitudeUtils {

    /**
     * Whether the qualification bids of the bill have been opened: the bill's flag field (e.g.
     * "isaptopen") is true. When the bill in hand does not carry the field, the stored bill is read.
     */
    public static boolean isOpenApt(DynamicObject billObj, String flagField) {
        if (billObj == null) {
            return false;
        }
        if (billObj.containsProperty(flagField)) {
            return billObj.getBoolean(flagField);
        }
        // Only the flag field is queried. A bill that is not in the store yields null and so
        // false.
        DynamicObject stored = QueryServiceHelper.queryOne(billObj.getDataEntityType().getName(), flagField,
                new QFilter("id", "=", billObj.getPkValue()).toArray());
        return stored != null && stored.getBoolean(flagField);
    }
}
