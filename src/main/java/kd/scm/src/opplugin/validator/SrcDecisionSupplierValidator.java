/*
 * Requires a single supplier on each scene row whose purchase type is one of the SourceTypeEnums
 * ids gathered in validate. validate walks the entry rows and skips rows of other types. It
 * appends one line per offending row to a shared builder, so every failing row is reported in a
 * single message before the bill is marked unsuccessful.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcDecisionSupplierValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Names the entry fields that validate reads, including the nested suppliers collection and
     * the scene name used in messages.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("entry");
        propertys.add("entry.purtype");
        propertys.add("entry.suppliers");
        propertys.add("entry.scenename_des1");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        StringBuilder sb = new StringBuilder();
        // Rows are matched by purtype.id against these ids; rows of any other type are not
        // checked.
        Set<Long> sourceTypeSet = SourceTypeEnums.getIds(new Long[] { SourceTypeEnums.DIRECT_PUR.getId(),
                SourceTypeEnums.NET_PUR.getId(), SourceTypeEnums.INPUT_PRICE.getId(), SourceTypeEnums.CONFIRM_PRICE.getId(),
                SourceTypeEnums.INTERNAL_SALE.getId() });
        DynamicObjectCollection sceneRows = validatorData.getBillObj().getDynamicObjectCollection("entry");
        for (DynamicObject sceneRow : sceneRows) {
            if (!sourceTypeSet.contains(sceneRow.getLong("purtype.id"))) {
                continue;
            }
            DynamicObjectCollection supplierRows = sceneRow.getDynamicObjectCollection("suppliers");
            // Only more than one supplier is flagged, and an empty suppliers collection passes.
            // For example, a row named A with three suppliers adds a line that starts with A--,
            // then the type name, then the text with 3 filled in, ending in a newline.
            if (supplierRows.size() > 1) {
                sb.append(sceneRow.getString("scenename_des1")).append("--");
                sb.append(sceneRow.getString("purtype.name"));
                sb.append("：");
                sb.append(String.format(
                        ResManager.loadKDString("供应商数量为：%s，请修改为一个供应商。", "SrcDecisionSupplierValidator_8", "scm-src-opplugin",
                                new Object[0]),
                        supplierRows.size()));
                sb.append("\n");
            }
        }
        // An empty builder means no row failed, so the context is left untouched.
        if (sb.length() > 0) {
            validatorData.setMessage(sb.toString());
            validatorData.setSucced(false);
        }
    }
}
