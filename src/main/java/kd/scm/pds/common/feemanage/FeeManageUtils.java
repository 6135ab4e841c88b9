/*
 * Keeps a sourcing project's fee details in step with its fee config and its award.
 * createPaymentEntry builds one unpaid detail per invited supplier, or per supplier and package,
 * from the config. deletePaymentEntry removes every detail. After the award, updatePaymentResult
 * marks each detail as won or lost, and giveBackSurplus moves the confirmed details of losing
 * suppliers to returned. Both award methods take the winners from getWinSupplierIds, so they
 * always agree on who won.
 */
package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsParameterUtils;

/**
 * Fees (标书费 / 投标保证金) of a sourcing project.
 * <p>The fee config is src_paymanage_cfg under the project's id (feeway.number: C020701 no fee,
 * C020702 per project with docamount/feeamount, C020703 per package with entrypackage rows holding
 * package, packdocamount, packfeeamount). The fee details are src_payment rows (project, supplier,
 * package, docamount, feeamount, entrystatus, result), one per invited supplier (and package).
 */
public class FeeManageUtils {

    private static final String CFG_ENTITY = "src_paymanage_cfg";
    private static final String PAYMENT_ENTITY = "src_payment";
    /** Status of a fee detail not paid yet. */
    private static final String UNPAID = "A";

    /** Whether the project charges fees: its fee config sets fee way C020702 or C020703. */
    public static boolean isNeedHandlePaypment(DynamicObject projectObj) {
        // The config is loaded with the project's own id as its key. A project without a config
        // gets an empty fee way and so reports false.
        String feeway = getFeeway(getFeeCfg(projectObj.getPkValue()));
        return "C020702".equals(feeway) || "C020703".equals(feeway);
    }

    /**
     * Creates the unpaid fee details of the project: per invited supplier (src_supplierinvite,
     * billid = project, isinvite) the amounts of the config; by package, one detail per package row
     * (only the supplier's package when the invitation names one).
     */
    public static void createPaymentEntry(long projectId) {
        DynamicObject cfg = getFeeCfg(projectId);
        String feeway = getFeeway(cfg);
        // With no config, or with the no-fee way, nothing is queried or saved.
        if (!"C020702".equals(feeway) && !"C020703".equals(feeway)) {
            return;
        }
        QFilter inviteFilter = new QFilter("billid", "=", projectId).and("isinvite", "=", Boolean.TRUE);
        DynamicObjectCollection invites = QueryServiceHelper.query("src_supplierinvite", "supplier.id,package.id",
                inviteFilter.toArray());
        List<DynamicObject> payments = new ArrayList<>();
        // Holds keys of the form "supplier_package" so that each supplier, or each supplier and
        // package, gets one detail within this call. For example, supplier 7 on two invitation
        // rows yields key "7_0" once, and the second add returns false.
        Set<String> done = new HashSet<>();
        for (DynamicObject invite : invites) {
            long supplierId = invite.getLong("supplier.id");
            // An invitation row without a supplier gives no detail.
            if (supplierId == 0L) {
                continue;
            }
            // Per project: one detail per supplier, with package 0 and the config's header
            // amounts.
            if ("C020702".equals(feeway)) {
                if (done.add(supplierId + "_0")) {
                    payments.add(newPayment(projectId, supplierId, 0L, cfg.getBigDecimal("docamount"),
                            cfg.getBigDecimal("feeamount")));
                }
                continue;
            }
            // By package: an invitation with package 0 gets one detail for every package row of
            // the config. One naming a package gets only that row. With config packages 11 and 12,
            // an invite for 12 yields one detail and an invite for 0 yields two.
            long invitePackageId = invite.getLong("package.id");
            for (DynamicObject packRow : cfg.getDynamicObjectCollection("entrypackage")) {
                long packageId = packRow.getLong("package.id");
                if (invitePackageId != 0L && invitePackageId != packageId) {
                    continue;
                }
                if (done.add(supplierId + "_" + packageId)) {
                    payments.add(newPayment(projectId, supplierId, packageId, packRow.getBigDecimal("packdocamount"),
                            packRow.getBigDecimal("packfeeamount")));
                }
            }
        }
        // Skips the save when nothing was built, for example when no supplier is invited.
        if (!payments.isEmpty()) {
            SaveServiceHelper.save(payments.toArray(new DynamicObject[0]));
        }
    }

    /** Deletes the fee details of the project (the unaudit has already refused projects with paid ones). */
    public static void deletePaymentEntry(long projectId) {
        // Removes every detail of the project, whatever its status.
        DeleteServiceHelper.delete(PAYMENT_ENTITY, new QFilter("project", "=", projectId).toArray());
    }

    /**
     * After the award, gives back the confirmed fees of the suppliers that did not win: their
     * confirmed details become returned, with the return date.
     */
    public static void giveBackSurplus(long projectId) {
        // A supplier that wins any package counts as a winner for all of its details, because the
        // check below looks only at the supplier.
        Set<Long> winners = getWinSupplierIds(projectId);
        // Only confirmed details are loaded. Unpaid and already returned ones keep their status.
        QFilter filter = new QFilter("project", "=", projectId)
                .and("entrystatus", "=", PayStatusEnums.CONFIRMED.getValue());
        List<DynamicObject> returned = new ArrayList<>();
        for (DynamicObject payment : BusinessDataServiceHelper.load(PAYMENT_ENTITY, "supplier,entrystatus,returndate",
                filter.toArray())) {
            if (!winners.contains(payment.getLong("supplier.id"))) {
                payment.set("entrystatus", PayStatusEnums.RETURNED.getValue());
                // Every returned detail gets the same moment as its return date.
                payment.set("returndate", TimeServiceHelper.now());
                returned.add(payment);
            }
        }
        if (!returned.isEmpty()) {
            SaveServiceHelper.save(returned.toArray(new DynamicObject[0]));
        }
    }

    /** Writes the award result on every fee detail of the project: "1" the supplier won, "0" it did not. */
    public static void updatePaymentResult(long projectId) {
        Set<Long> winners = getWinSupplierIds(projectId);
        DynamicObject[] payments = BusinessDataServiceHelper.load(PAYMENT_ENTITY, "supplier,result",
                new QFilter("project", "=", projectId).toArray());
        // No details means there is nothing to save.
        if (payments.length == 0) {
            return;
        }
        for (DynamicObject payment : payments) {
            // Every detail of the project is rewritten, so running this again after the winners
            // change brings all results up to date.
            payment.set("result", winners.contains(payment.getLong("supplier.id")) ? "1" : "0");
        }
        SaveServiceHelper.save(payments);
    }

    /**
     * Builds one unsaved detail in the unpaid status. The amounts are taken from the config as
     * they stand.
     */
    private static DynamicObject newPayment(long projectId, long supplierId, long packageId,
            BigDecimal docAmount, BigDecimal feeAmount) {
        DynamicObject payment = BusinessDataServiceHelper.newDynamicObject(PAYMENT_ENTITY);
        payment.set("project", projectId);
        payment.set("supplier", supplierId);
        // Package 0 stands for a per-project fee, so the package field is left empty.
        if (packageId != 0L) {
            payment.set("package", packageId);
        }
        payment.set("docamount", docAmount);
        payment.set("feeamount", feeAmount);
        payment.set("entrystatus", UNPAID);
        return payment;
    }

    /** Suppliers with an opened purchase-list row whose result is a winning result. */
    private static Set<Long> getWinSupplierIds(long projectId) {
        // Winners are suppliers on opened purchase-list rows whose result is in the configured set
        // of winning result values. The set is empty when no row matches.
        QFilter filter = new QFilter("project", "=", projectId).and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue())
                .and("result", "in", PdsParameterUtils.getResultValueSet());
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "supplier.id", filter.toArray())) {
            ids.add(row.getLong("supplier.id"));
        }
        return ids;
    }

    private static DynamicObject getFeeCfg(Object projectId) {
        // A null id skips the load and gives a null config, which getFeeway turns into an empty
        // fee way.
        return projectId == null ? null : BusinessDataServiceHelper.loadSingle(projectId, CFG_ENTITY);
    }

    private static String getFeeway(DynamicObject cfg) {
        return cfg == null ? "" : cfg.getString("feeway.number");
    }
}
