/*
 * Builds one purchase-list row for a supplier added in the current round. It finds the original
 * entry by id, finds or creates the component header, and either takes a blank trailing row or
 * appends one. It then copies values from this supplier's previous-round row when present,
 * otherwise from the original, and stamps round, supplier and bill fields. The header is left in
 * the context for the facade to return, and properties and clear-field lists are cached per
 * component so repeated calls reuse them.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.BizLog;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcNegotiateUtil;

/**
 * <p>
 * 补充供应商-创建当前轮次采购清单
 */
public class SrcAddSupplierCreatePurlistEntry implements ISrcAddSupplierHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcAddSupplierContext context) {
        // Reset to just id at the start of each run; the component's clear-field list then
        // replaces this set.
        context.setExcFields(getExcFields());
        createPurlistEntry(context);
    }

    protected void createPurlistEntry(SrcAddSupplierContext context) {
        // 获取原始标的采购清单分录行
        DynamicObject purlistObj = context.getPurlistCompMap().get(String.valueOf(context.getPurlistId()));
        // With no original row the method returns before setting compObj, so the facade returns
        // whatever component an earlier call left in the context.
        if (purlistObj == null) {
            BizLog.log(String.format(ResManager.loadKDString("补充供应商-创建当前轮次采购清单-获取原始标的分录行为空:%1$s。", "SrcAddSupplierCreatePurlistEntry_0", "scm-src-opplugin", new Object[0]), context.getPurlistId()));
            return;
        }
        String compKey = purlistObj.getString("compkey.number");
        DynamicObject compObj = context.getCompMap().get(compKey);
        // A missing header is created and stored in compMap so later rows of the same component
        // land in it.
        if (compObj == null) {
            BizLog.log(
                String.format(ResManager.loadKDString("补充供应商-创建当前轮次采购清单-获取议价单组件对应数据为空，创建新的组件表头:%1$s。", "SrcAddSupplierCreatePurlistEntry_1", "scm-src-opplugin", new Object[0]), compKey));
            compObj = TemplateUtil.createCompData(context.getEntityname(), context.getBillId(), compKey);
            context.getCompMap().put(compKey, compObj);
        }
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
        DynamicObject newPurlistObj = null;
        // A trailing row with a blank materialnane is filled instead of appending; with 3 rows and
        // a blank last one, the row at index 2 is reused, otherwise a fourth is added.
        if (rows.size() > 0 && StringUtils.isBlank(rows.get(rows.size() - 1).get("materialnane"))) {
            newPurlistObj = rows.get(rows.size() - 1);
        } else {
            newPurlistObj = rows.addNew();
        }
        DataEntityPropertyCollection properties = context.getPropertiesMap().get(compKey);
        if (null == properties) {
            properties = purlistObj.getDataEntityType().getProperties();
            context.getPropertiesMap().put(compKey, properties);
        }
        List<String> noValueFieldList = context.getNoValueFieldMap().get(compKey);
        if (null == noValueFieldList) {
            noValueFieldList = SrcNegotiateUtil.getClearFieldList(context.getNegBillObj(), compObj);
            context.getNoValueFieldMap().put(compKey, noValueFieldList);
        }
        // This replaces the set made in process, so only the component's clear fields remain in
        // it.
        context.setExcFields(noValueFieldList.stream().collect(Collectors.toSet()));

        // 存在上一轮的分录时，属性赋值用上一轮的数据
        DynamicObject prePurlistObj = null;
        if (null != context.getPrePurlistMap()) {
            // 根据采购清单标的分录id和供应商id找到原始分录
            String pur_supKey = PdsCommonUtils.buildString(context.getPurlistId(), "_", context.getSupplierId());
            prePurlistObj = context.getPrePurlistMap().get(pur_supKey);
        }
        // When a previous-round row exists for this supplier, its values, not the original's, seed
        // the new row.
        SrcAddSupplierFacade.setEntryValue(context, null != prePurlistObj ? prePurlistObj : purlistObj, newPurlistObj,
            properties);
        newPurlistObj.set("entryparentid", compObj.getString("parentid"));
        newPurlistObj.set("turns", context.getTurns());
        newPurlistObj.set("suppliertype", "bd_supplier");
        newPurlistObj.set("supplier", context.getSupplierId());
        newPurlistObj.set("suppliername", context.getSupplierName());
        newPurlistObj.set("supplier_id", context.getSupplierId());
        // Negotiation bills get billtype '3' and keep whatever entry status was copied; other
        // bills get '2' and are marked opened.
        if ("src_negotiatebill".equals(context.getEntityname())) {
            newPurlistObj.set("billtype", '3');
        } else {
            newPurlistObj.set("billtype", '2');
            newPurlistObj.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
        }
        newPurlistObj.set("costdetail", '0');
        newPurlistObj.set("isnew", "0");
        // Seq is the row count with the row already in the collection: appending to 3 rows gives
        // 4, reusing the blank third row gives 3.
        newPurlistObj.set("seq", compObj.getDynamicObjectCollection("entryentity").size());
        if (null != prePurlistObj) {
            // 记录来源分录ID
            newPurlistObj.set("srcentryid", prePurlistObj.getLong("id"));
        }
        context.setCompObj(compObj);
    }

    /**
     * 属性赋值时排除的字段，默认排除id
     *
     * @return 排除的字段
     */
    protected Set<String> getExcFields() {
        // Overridable hook; the set only survives when the method returns early, since it is
        // replaced once a component's clear-field list is applied.
        Set<String> excFields = new HashSet<>(4);
        excFields.add("id");
        return excFields;
    }
}
