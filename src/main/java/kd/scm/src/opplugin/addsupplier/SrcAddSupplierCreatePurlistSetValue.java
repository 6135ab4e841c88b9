/*
 * Copies field values from a source row to a target row over the property collection that the
 * context supplies, as one step of the add-supplier handler chain. The context must carry the
 * source row, the target row and the properties. Exclusions come from the context's excluded-field
 * set plus the fixed id key.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * <p>
 * 补充供应商-新采购清单分录行属性赋值：把源分录行的属性值拷贝到目标分录行
 */
public class SrcAddSupplierCreatePurlistSetValue implements ISrcAddSupplierHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcAddSupplierContext context) {
        setEntryValue(context);
    }

    /**
     * Copies every property of the context's collection from the source row to the target row,
     * except the context's excluded fields. The primary key stays the target's own, and entry
     * collections are not copied (the target is a single new row).
     *
     * @param context 上下文
     */
    protected void setEntryValue(SrcAddSupplierContext context) {
        DynamicObject sourceObj = context.getSourceObj();
        DynamicObject targetObj = context.getTargetObj();
        DataEntityPropertyCollection properties = context.getProperties();
        // Any missing piece turns the call into a silent no-op rather than an error.
        if (null == sourceObj || null == targetObj || null == properties) {
            return;
        }
        Set<String> excFields = context.getExcFields();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // Names are matched exactly, and a null exclusion set means nothing beyond id is
            // skipped.
            if ("id".equals(name) || (null != excFields && excFields.contains(name))) {
                continue;
            }
            Object value = sourceObj.get(name);
            // The skip is decided by the runtime type of the value read from the source row, not
            // by the property's declared type.
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            targetObj.set(name, value);
        }
    }
}
