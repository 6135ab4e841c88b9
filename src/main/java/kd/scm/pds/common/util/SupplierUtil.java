/*
 * Builds and queries the supplier rows of a sourcing project and finds suppliers whose partners
 * have no user account. createSupplierObj fills a new row from an enroll context. The two filter
 * builders share one shape: the project by billid, plus a flag and an optional package. The reload
 * methods fetch rows by id. getNoAccountSupplier works in three passes: it collects partner ids,
 * queries account rows once for all of them, then keeps the suppliers whose partner is missing
 * from the result.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enroll.PdsEnrollContext;

/**
 * Supplier rows of a sourcing project: invited suppliers (src_supplierinvite), enrolled suppliers
 * (src_enrollsupplier) and tender suppliers (src_bidopensupplier), each keyed to the project by {@code billid}.
 * <p>
 * Supplier accounts: a supplier (bd_supplier) points at its business partner through {@code bizpartner}; the
 * partner's user accounts are rows of {@code bos_bizpartneruser} ({@code bizpartner}, {@code user}).
 */
public class SupplierUtil {

    private static final String BIZPARTNER_USER_ENTITY = "bos_bizpartneruser";

    /**
     * A new (unsaved) supplier row of the entity for the enrolling supplier of the context: project, supplier,
     * package (0 = the whole project) and sequence number.
     */
    public static DynamicObject createSupplierObj(String entityName, PdsEnrollContext context, int indexSeq,
            long packageId) {
        DynamicObject supplierObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        // billid and project both take the project id; billid is the field the filters below match
        // on.
        supplierObj.set("billid", context.getProjectId());
        supplierObj.set("project", context.getProjectId());
        supplierObj.set("suppliertype", "bd_supplier");
        supplierObj.set("supplier", context.getSupplierId());
        // The supplier is read back as an object after its id was set, so that its name can be
        // copied. If that gives null, the name is left empty.
        DynamicObject supplier = supplierObj.getDynamicObject("supplier");
        supplierObj.set("supname", supplier == null ? "" : supplier.getString("name"));
        // A package of 0 leaves the field unset, so the row applies to the whole project.
        if (packageId != 0L) {
            supplierObj.set("package", packageId);
        }
        supplierObj.set("seq", indexSeq);
        return supplierObj;
    }

    /**
     * The suppliers of the map (supplier id -> supplier) whose business partner has no user account, keyed by
     * supplier id.
     */
    public static Map<Long, DynamicObject> getNoAccountSupplier(Map<Long, DynamicObject> supplierMap) {
        Set<Long> partnerIds = new HashSet<>();
        for (DynamicObject supplier : supplierMap.values()) {
            partnerIds.add(supplier.getLong("bizpartner.id"));
        }
        Set<Long> partnersWithAccount = new HashSet<>();
        // One query covers all partners rather than one query per supplier.
        QFilter filter = new QFilter("bizpartner", "in", partnerIds);
        for (DynamicObject row : QueryServiceHelper.query(BIZPARTNER_USER_ENTITY, "bizpartner.id,user.id",
                filter.toArray())) {
            // An account row counts only when it names a user, so a row with user 0 does not give
            // the partner an account.
            if (row.getLong("user.id") != 0L) {
                partnersWithAccount.add(row.getLong("bizpartner.id"));
            }
        }
        Map<Long, DynamicObject> noAccount = new LinkedHashMap<>();
        for (Map.Entry<Long, DynamicObject> entry : supplierMap.entrySet()) {
            long partnerId = entry.getValue().getLong("bizpartner.id");
            // A supplier with no partner (id 0) is always listed as having no account. The result
            // follows the input map's iteration order.
            if (partnerId == 0L || !partnersWithAccount.contains(partnerId)) {
                noAccount.put(entry.getKey(), entry.getValue());
            }
        }
        return noAccount;
    }

    /** Filter on src_supplierinvite: the project's invited suppliers, of one package unless packageId is 0. */
    public static QFilter getValidInviteSupplierFilter(long projectId, long packageId) {
        QFilter filter = new QFilter("billid", "=", projectId);
        filter.and("isinvite", "=", Boolean.TRUE);
        // The package condition is added only for a non-zero packageId, so 0 selects invited
        // suppliers of every package.
        if (packageId != 0L) {
            filter.and("package", "=", packageId);
        }
        return filter;
    }

    /**
     * Filter on src_bidopensupplier: the project's suppliers that tendered, of one package unless packageId is
     * 0 (discarded tenders stay in, callers tell them apart by isdiscard).
     */
    public static QFilter getValidTenderSupplierFilter(long projectId, long packageId) {
        QFilter filter = new QFilter("billid", "=", projectId);
        filter.and("istender", "=", Boolean.TRUE);
        if (packageId != 0L) {
            filter.and("package", "=", packageId);
        }
        return filter;
    }

    /** The stored rows of the entity with these ids, freshly loaded, as a collection. */
    public static DynamicObjectCollection reloadSupplierCollection(String entityName, Set<Long> ids) {
        // The collection is built with the entity's type and no parent, around the list the other
        // method loads.
        return new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(entityName), null,
                reloadSupplierList(entityName, ids));
    }

    /** The stored rows of the entity with these ids, freshly loaded. */
    public static List<DynamicObject> reloadSupplierList(String entityName, Set<Long> ids) {
        // Only the id property is selected for loading, and ids that are not stored simply give no
        // row.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "id",
                new QFilter[] {new QFilter("id", "in", ids)});
        return new ArrayList<>(Arrays.asList(rows));
    }
}
