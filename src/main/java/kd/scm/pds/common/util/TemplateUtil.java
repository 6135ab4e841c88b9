/*
 * Reads a sourcing bill's component keys from its tplentry rows, and finds, builds or saves the
 * per-bill data of one component. The key lists feed lookups that take a bill id and a component
 * key. findCompData tries the key's entity by the bill's primary key, then by parentid. When
 * nothing is found, newCompData builds an unsaved row linked to the bill. Only createCompData
 * writes to the store; getComponentData never saves what it builds.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * Components of sourcing bills (project, decision, negotiation, bid change ...).
 * <p>
 * Store layout:
 * <ul>
 * <li>A bill lists the components of its template in its entry {@code tplentry}: per row
 * {@code tmp_bizobject} is the component key, i.e. the entity key of the component's data (text, or a
 * reference whose {@code number} is the key), and {@code tmp_template} the template the component comes from
 * (the bill's own {@code template}, or a sub-template; unset counts as the bill's own).</li>
 * <li>The data of a component is one bill of the component's entity belonging to the parent bill: the row
 * with the parent bill's primary key, or else the row whose {@code parentid} is the parent bill id. Created
 * component data gets its own id and carries {@code parentid} (the parent bill id as text) and
 * {@code pentitykey} (the parent bill's entity).</li>
 * </ul>
 */
public class TemplateUtil {

    /** Component keys of the bill's own template (tplentry rows of the bill's template or with none). */
    public static List<String> getCompKeyList(DynamicObject billObj) {
        // The bill's template id is compared with each row's, and when the bill has no template
        // both are 0, so only rows without a template count. Example: template 100 with rows of
        // template 0, 100 and 200 keeps the first two.
        long templateId = PdsCommonUtils.object2Long(billObj.get("template"));
        List<String> compKeys = new ArrayList<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("tplentry")) {
            long rowTemplateId = PdsCommonUtils.object2Long(row.get("tmp_template"));
            if (rowTemplateId == 0L || rowTemplateId == templateId) {
                addCompKey(compKeys, row);
            }
        }
        return compKeys;
    }

    /** Component keys of every tplentry row of the bill, sub-templates included. */
    public static List<String> getAllCompKeyListByTplEntry(DynamicObject billObj) {
        List<String> compKeys = new ArrayList<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("tplentry")) {
            addCompKey(compKeys, row);
        }
        return compKeys;
    }

    /**
     * Keys keep the order of their first row and appear once. A reference gives its number,
     * anything else its text, and an empty key is dropped. Example: rows "a", a reference numbered
     * "b", "a" and an empty one give [a, b].
     */
    private static void addCompKey(List<String> compKeys, DynamicObject row) {
        Object bizObject = row.get("tmp_bizobject");
        String compKey = bizObject instanceof DynamicObject
                ? row.getDynamicObject("tmp_bizobject").getString("number")
                : PdsCommonUtils.object2String(bizObject, "");
        if (!compKey.isEmpty() && !compKeys.contains(compKey)) {
            compKeys.add(compKey);
        }
    }

    /** The stored component data of the bill, null when there is none. */
    public static DynamicObject getCompData(DynamicObject billObj, String compKey) {
        return findCompData(billObj.getPkValue(), compKey);
    }

    /**
     * The component data of the bill: the stored one, or else a new one for the bill (not saved) so that the
     * component's rules see an empty component.
     */
    public static DynamicObject getComponentData(long billId, String billEntity, String compKey) {
        DynamicObject compObj = findCompData(billId, compKey);
        return compObj != null ? compObj : newCompData(billEntity, billId, compKey);
    }

    /** Same as {@link #getComponentData(long, String, String)} for a bill id given as text. */
    public static DynamicObject getComponentData(String billId, String compKey) {
        // No bill entity is passed, so data built here has no pentitykey; a text converting to 0
        // yields new data with parentid "0".
        return getComponentData(PdsCommonUtils.object2Long(billId), null, compKey);
    }

    /** Builds and saves new (empty) component data for the bill. */
    public static DynamicObject createCompData(String billEntity, long billId, String compKey) {
        // No lookup comes first, so a new row is built whatever data is stored; getComponentData
        // is the find-or-build path.
        DynamicObject compObj = newCompData(billEntity, billId, compKey);
        SaveServiceHelper.save(new DynamicObject[] {compObj});
        return compObj;
    }

    /**
     * An id of 0 returns null without querying, so an unsaved bill never matches data. The
     * parentid lookup compares text because created data stores the bill id as a string.
     */
    static DynamicObject findCompData(Object billId, String compKey) {
        long id = PdsCommonUtils.object2Long(billId);
        if (id == 0L) {
            return null;
        }
        DynamicObject compObj = BusinessDataServiceHelper.loadSingle(id, compKey);
        if (compObj == null) {
            compObj = BusinessDataServiceHelper.loadSingle(compKey, DynamicObjectUtil.getSelectfields(compKey, true),
                    new QFilter[] {new QFilter("parentid", "=", String.valueOf(id))});
        }
        return compObj;
    }

    private static DynamicObject newCompData(String billEntity, long billId, String compKey) {
        DynamicObject compObj = BusinessDataServiceHelper.newDynamicObject(compKey);
        compObj.set("parentid", String.valueOf(billId));
        // A null entity leaves pentitykey unset rather than writing null into it.
        if (billEntity != null) {
            compObj.set("pentitykey", billEntity);
        }
        return compObj;
    }
}
