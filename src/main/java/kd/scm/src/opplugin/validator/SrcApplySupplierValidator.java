/*
 * Rejects a sourcing application that names more than one supplier when its source type is one of
 * the five types listed in validate. Non-project bills and other source types pass untouched.
 * Suppliers are counted as entry rows with a non-blank supname. A failure sets the message and
 * marks the data unsuccessful.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 核价/紧急采购/网购比价/价格录入/内部变卖时，供应商最多为1个
 */
public class SrcApplySupplierValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    /**
     * Fields requested for loading before validate runs, which reads isproject, sourcetype2.id and
     * entrysupplier.supname.
     */
    public Set<String> getOnPreparePropertys() {
        final Set<String> propertys = new HashSet<String>(8);
        propertys.add("isproject");
        propertys.add("sourcetype2");
        propertys.add("srctype2");
        propertys.add("entrysupplier");
        propertys.add("entrysupplier.supname");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        // Only isproject equal to "0" returns early; any other value, including null, goes on to
        // the checks.
        if ("0".equals(validatorData.getBillObj().getString("isproject"))) {
            return;
        }

        final StringBuilder sb = new StringBuilder();
        Set<Long> sourceTypeSet = SourceTypeEnums.getIds(new Long[] { SourceTypeEnums.DIRECT_PUR.getId(),
                SourceTypeEnums.NET_PUR.getId(), SourceTypeEnums.INPUT_PRICE.getId(),
                SourceTypeEnums.CONFIRM_PRICE.getId(), SourceTypeEnums.INTERNAL_SALE.getId() });
        if (!sourceTypeSet.contains(validatorData.getBillObj().getLong("sourcetype2.id"))) {
            return;
        }
        final DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entrysupplier");
        // Rows with a blank supname are not counted, so two rows where one name is empty give a
        // count of 1 and pass.
        final long count = supplierRows.stream().filter(e -> !StringUtils.isBlank(e.getString("supname"))).count();
        if (count > 1) {
            sb.append(String.format(
                    ResManager.loadKDString("核价/紧急采购/网购比价/价格录入/内部变卖的供应商最多一个，当前供应商数量为："
                            + "%s，请修改为一个供应商。", "SrcApplySupplierValidator_8", "scm-src-opplugin", new Object[0]), count));
            sb.append("\n");
        }
        if (sb.length() > 0) {
            validatorData.setMessage(sb.toString());
            validatorData.setSucced(false);
        }
    }
}
