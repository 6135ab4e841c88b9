/*
 * Answers two qualification questions for validators. It checks whether every valid invited
 * supplier of a project is exempt by reading isexemptapt row by row. It also checks whether an
 * operation must still count the bidders by looking for a technically opened package of the
 * project.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * Qualification (资审) helpers.
 */
public class SrcAptitudeUtils {

    /**
     * True when the project has valid invited suppliers and every one of them is exempt from the
     * qualification review (isexemptapt "1"), so there is nothing to score.
     */
    public static boolean isAllExemptApt(long projectId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("src_supplierinvite", "isexemptapt",
                SupplierUtil.getValidInviteSupplierFilter(projectId, 0L).toArray());
        // No valid invitees gives false, so an empty project is not treated as all exempt.
        if (rows.isEmpty()) {
            return false;
        }
        for (DynamicObject row : rows) {
            if (!"1".equals(row.getString("isexemptapt"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the number of bidders has to be checked for this operation. The bidders are fixed
     * when the bids are first opened, so opening the commercial bid ("bizopen") after the technical
     * bid of the project was opened (a src_bidopenpackage row with istecopen "1") needs no second
     * check; every other operation does.
     */
    public static boolean isNeedTenderSupplierValidate(SrcValidatorData context, String operateKey) {
        if (!"bizopen".equals(operateKey)) {
            return true;
        }
        DynamicObject billObj = context.getBillObj();
        // src_supplier_select2 keeps the project id as text in parentid; every other bill uses its
        // own primary key as the project id.
        long projectId = "src_supplier_select2".equals(billObj.getDataEntityType().getName())
                ? PdsCommonUtils.object2Long(billObj.getString("parentid"))
                : PdsCommonUtils.object2Long(billObj.getPkValue());
        // Example: bizopen on a project with a package where istecopen is "1" gives false (no
        // check); without such a package it gives true.
        return !QueryServiceHelper.exists("src_bidopenpackage",
                new QFilter[] {new QFilter("billid", "=", projectId).and("istecopen", "=", "1")});
    }
}
