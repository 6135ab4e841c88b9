/*
 * Fails submission when a group on the bill holds more than one supplier. The messages speak of
 * single-source sourcing, but the code itself only requires the bill to have a source type or a
 * source flow. Supplier-item bills count the suppliers on each item row. Every other bill groups
 * its named supplier rows by package: by package name when the manage type is "2", and by package
 * id otherwise. Each oversize group adds one line, and all lines together become the failure
 * message.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验寻源方式为单一时，标段中的供应商只能为一家供应商
 * 
 */
public class SrcSupplierUniqueValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;
	
    /**
     * Bill fields loaded before validate; both supplier layouts are listed because the entity
     * decides which one is read.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        
        propertys.add("entryentity");
        propertys.add("entryentity.supplier"); //供应商
        
        propertys.add("entrysupplier"); //供应商
        propertys.add("entrysupplier.supname"); //供应商名称
        propertys.add("entrysupplier.package"); //包组
        return propertys;
    }

	@Override
	public void validate(SrcValidatorData validatorData) {

		// 无寻源方式和寻源流程时不校验
		DynamicObject sourceTypeObj = ExtFilterUtils.getBaseObjFromBillObj(validatorData.getBillObj(), ExtFilterUtils.getSourceTypeField(validatorData.getBillObj()));
		DynamicObject sourceFlowObj = ExtFilterUtils.getBaseObjFromBillObj(validatorData.getBillObj(), ExtFilterUtils.getSourceFlowField(validatorData.getBillObj()));
		
		// With both missing there is nothing to check; if either is present, validation goes on.
		if (null == sourceTypeObj && null == sourceFlowObj) {
			return;
		}
		
		String entityName = validatorData.getBillObj().getDataEntityType().getName();
		
		// "1" is only a starting value; both branches below overwrite it.
		String manageType = "1";
		
		// Apply and demand bills carry the manage type on srctype2, all others on projectf7.
		if (entityName.equals("src_apply") || entityName.equals("src_demand")) {
			manageType = validatorData.getBillObj().getString("srctype2.managetype");
		} else {
			manageType = validatorData.getBillObj().getString("projectf7.managetype");
		}
		
		StringBuilder sb = new StringBuilder();
		
		if("src_itemsupplier".equals(entityName)) {
			DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entryentity");
			if(supplierRows.size()==0) {
				return;
			}
			
			for (DynamicObject row : supplierRows) {
				DynamicObjectCollection rows=row.getDynamicObjectCollection("supplier");
				// A null supplier collection counts as zero.
				long count =  null==rows ? 0:rows.size();
				if(count>1) {
					// Names the item by purlist.materialnane and gives the count; three suppliers
					// on one item report 3.
					sb.append(String.format(ResManager.loadKDString("寻源方式为单一来源时，标的%1$s仅允许选择1家供应商。当前供应商数为%2$s，请修改后再提交。", "SrcSupplierUniqueValidator_3", "scm-src-opplugin", new Object[0]),row.getString("purlist.materialnane"),count));
					sb.append("\n");
				}
			}
		}else {
			DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entrysupplier");
			if(supplierRows.size()==0) {
				return;
			}
			
			Map<String, List<DynamicObject>> supplierMap = null;
			
			if ("2".equals(manageType)) {
				// Rows with a blank supplier name are left out of every count.
				supplierMap = supplierRows.stream().filter(e -> !StringUtils.isBlank(e.getString("supname"))).collect(Collectors.groupingBy(e -> e.getString("package.packagename")));
			} else {
				// Grouped by package id as text. Named rows in packages 10, 10 and 20 make group
				// "10" of size 2, which fails, and group "20" of size 1, which passes.
				supplierMap = supplierRows.stream().filter(e -> !StringUtils.isBlank(e.getString("supname"))).collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("package.id"))));
			}
			
			for (Map.Entry<String, List<DynamicObject>> entry : supplierMap.entrySet()) {
				long count = entry.getValue().size();
				if(count > 1) {
					// Manage type "2" names the package in the message; otherwise the message
					// gives only the count.
					if ("2".equals(manageType)) {
						sb.append(String.format(ResManager.loadKDString("寻源方式为单一来源时，标段%1$s仅允许选择1家供应商。当前供应商数为%2$s，请修改后再提交。", "SrcSupplierUniqueValidator_4", "scm-src-opplugin", new Object[0]),entry.getKey(), count));
					} else {
						sb.append(String.format(ResManager.loadKDString("寻源方式为单一来源时，仅允许选择1家供应商。当前供应商数为%1$s，请修改后再提交。", "SrcSupplierUniqueValidator_5", "scm-src-opplugin", new Object[0]),count));
					}
					sb.append("\n");
				}
			}
		}

		// 拼接提示信息
		if (sb.length() > 0) {
			// Set only when at least one group or item had more than one supplier.
			validatorData.setMessage(sb.toString());
			validatorData.setSucced(false);
		}

	}
}
