/*
 * Fails an application whose supplier entry holds a row with a supplier name but a blank linked
 * supplier number, which is treated here as a temporary supplier. Bills without srctype2, or whose
 * source class number is "C011402", skip the check.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 非线下采购采购方式不允许使用临时供应商
 */
public class SrcApplyTempSupplierValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Requests the nested source class number and supplier number so the dotted getString paths in
     * validate resolve on the loaded bill.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("srctype2");
        propertys.add("srctype2.sourceclass");
        propertys.add("srctype2.sourceclass.number");
        propertys.add("entrysupplier");
        propertys.add("entrysupplier.supname");
        propertys.add("entrysupplier.supplier");
        propertys.add("entrysupplier.supplier.number");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject billObj = validatorData.getBillObj();
        if (null == billObj.get("srctype2")) {
            return;
        }

        String sourceClass = billObj.getString("srctype2.sourceclass.number");
        // 采购方式为线下采购时不做校验
        if ("C011402".equals(sourceClass)) {
            return;
        }

        DynamicObjectCollection supplierRows = billObj.getDynamicObjectCollection("entrysupplier");
        if (null != supplierRows && !supplierRows.isEmpty()) {// 判断是否有临时供应商
            boolean hasTempSupplier = supplierRows.stream()
                    .filter(e -> !StringUtils.isBlank(e.getString("supname")))
                    .anyMatch(e -> StringUtils.isBlank(e.getString("supplier.number")));
            if (hasTempSupplier) {
                validatorData.setMessage(ResManager.loadKDString("当前寻源方式非线下采购，不支持临时供应商。", "SrcApplyTempSupplierValidator_0",
                        "scm-src-opplugin", new Object[] {}));
                validatorData.setSucced(false);
            }
        }

    }

}
