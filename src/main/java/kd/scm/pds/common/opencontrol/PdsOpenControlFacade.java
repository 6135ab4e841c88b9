/*
 * Rebuilds a project's bid-opening control details from scratch. It resolves the project as
 * PdsOpenControlUtils does, deletes the old encryption, supplier encryption and bid-opening
 * details, then builds the new set from the purchase-list packages and the invited suppliers.
 * Everything is saved in one save call, so a repeated run replaces the details instead of adding
 * to them.
 */
package kd.scm.pds.common.opencontrol;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * Creates the bid-opening control details of a project (see PdsOpenControlUtils for the entities).
 */
public class PdsOpenControlFacade {

    /**
     * Replaces the project's control details with new ones: one encryption detail for the project,
     * one bid-opening detail per package of its purchase list (package 0 when it has none), and one
     * supplier encryption detail per invited supplier and package. New details are not encrypted
     * ("0") and not opened.
     */
    public static void createControlDetail(ExtPluginContext context) {
        long projectId = PdsOpenControlUtils.getProjectId(context);
        // Without a project nothing is deleted or created.
        if (projectId == 0L) {
            return;
        }
        // The old details are deleted first so that a rerun does not leave two sets. Each delete
        // resolves the project again through the same context.
        PdsOpenControlUtils.deleteEncryptDetail(context);
        PdsOpenControlUtils.deleteSupEncryptDetail(context);
        PdsOpenControlUtils.deleteBidOpenDetail(context, null);

        // Purchase-list rows that share a package give one package. Rows without a package add 0.
        Set<Long> packageIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "package.id",
                new QFilter("project", "=", projectId).toArray())) {
            packageIds.add(row.getLong("package.id"));
        }
        if (packageIds.isEmpty()) {
            // A project without purchase-list rows still gets one bid-opening detail, for package
            // 0, stored with no package.
            packageIds.add(0L);
        }
        Set<Long> supplierIds = new LinkedHashSet<>();
        QFilter inviteFilter = new QFilter("billid", "=", projectId).and("isinvite", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("src_supplierinvite", "supplier.id", inviteFilter.toArray())) {
            if (row.getLong("supplier.id") != 0L) {
                supplierIds.add(row.getLong("supplier.id"));
            }
        }

        List<DynamicObject> details = new ArrayList<>();
        DynamicObject encrypt = newDetail(PdsOpenControlUtils.ENCRYPT_ENTITY, projectId, 0L);
        encrypt.set("isencrypt", "0");
        details.add(encrypt);
        // The detail count is 1 + packages × (1 + suppliers). For example, 3 packages and 4
        // invited suppliers give 1 + 3 + 12 = 16 details. With no invited suppliers there are only
        // the encryption and bid-opening details.
        for (Long packageId : packageIds) {
            DynamicObject bidOpen = newDetail(PdsOpenControlUtils.BIDOPEN_ENTITY, projectId, packageId);
            bidOpen.set("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
            details.add(bidOpen);
            for (Long supplierId : supplierIds) {
                DynamicObject supEncrypt = newDetail(PdsOpenControlUtils.SUP_ENCRYPT_ENTITY, projectId, packageId);
                supEncrypt.set("supplier", supplierId);
                supEncrypt.set("isencrypt", "0");
                details.add(supEncrypt);
            }
        }
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /**
     * Builds an unsaved detail of the given entity. Package 0 leaves the package field empty.
     */
    private static DynamicObject newDetail(String entity, long projectId, long packageId) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(entity);
        detail.set("project", projectId);
        if (packageId != 0L) {
            detail.set("package", packageId);
        }
        return detail;
    }
}
