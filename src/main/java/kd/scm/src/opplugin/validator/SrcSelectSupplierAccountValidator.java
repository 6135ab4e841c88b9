/*
 * Rejects submission when invited suppliers on the bill have no account. Quick-purchase projects
 * and bills without supplier rows are skipped. The remaining rows are reduced to invited,
 * non-agent suppliers keyed by id, and SupplierUtil picks those that lack an account. The
 * inherited getUnAccountMsg then turns them into the failure message.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * Relies on the parent's getUnAccountMsg for its message text.
 */
public class SrcSelectSupplierAccountValidator extends SrcSupplierAccountValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Bill fields loaded before validate runs; the supplier sub-fields match those read in the
     * loop.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("parentid");
        propertys.add("entrysupplier"); //供应商列表

        propertys.add("entrysupplier.supplier"); //供应商
        propertys.add("entrysupplier.supname"); //供应商名称
        propertys.add("entrysupplier.ispuragent"); //授权代理商
        propertys.add("entrysupplier.isinvite"); //受邀供应商
        propertys.add("entrysupplier.supplieruser"); //供应商的联系人
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {

        StringBuilder sb = new StringBuilder();

        // 立即采购不做此校验
        DynamicObject projectObj = validatorData.getBillObj().getDynamicObject("projectf7");

        if (SrcProjectUtil.isQuickPur(projectObj)) {
            return;
        }

        DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entrysupplier");
        if (supplierRows.size() == 0) {
            return;
        }

        // Keyed by supplier id, so a supplier listed in two rows is checked only once.
        Map<Long, DynamicObject> supplierIdMap = new HashMap<>(8);
        //获取非授权代理商、受邀供应商，可能存在重复的情况，需要去掉重复的
        for (DynamicObject supRow : supplierRows) {
            //非授权代理商
            boolean ispuragent = supRow.getBoolean("ispuragent");
            // Rows marked as authorised agents are skipped.
            if (ispuragent) {
                continue;
            }

            //受邀供应商
            boolean isinvite = supRow.getBoolean("isinvite");
            // Only invited suppliers need an account here.
            if (!isinvite) {
                continue;
            }
            //供应商
            DynamicObject supplier = supRow.getDynamicObject("supplier");
            // Rows with no supplier chosen are skipped.
            if (null == supplier) {
                continue;
            }

            supplierIdMap.put(supplier.getLong("id"), supplier);
        }


        // 获取无账号的供应商
        if (supplierIdMap.size() > 0) {
            // Called only with a non-empty map; an empty result gives an empty message, and the
            // bill passes.
            Map<Long, DynamicObject> bizpartnerIDSupMap = SupplierUtil.getNoAccountSupplier(supplierIdMap);
            sb.append(getUnAccountMsg(bizpartnerIDSupMap));
        }

        // 拼接提示信息
        if (sb.length() > 0) {
            // Failure is set only when some supplier lacks an account.
            validatorData.setMessage(sb.toString());
            validatorData.setSucced(false);
        }
    }

}
