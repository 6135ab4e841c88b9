/*
 * Checks that a compare configuration has a scoring scheme. It reloads the src_compare_config
 * record by the bill's key. It passes without further checks for winrule number C010906,
 * ruleassess "4", or a source type number in the NEGOTIATE_SOLE set. Without package scoring, the
 * header scheme must be set. With ispkgscheme, each src_packagef7 row of the project whose id maps
 * to no pkgscheme id in entryentity is listed by name in the failure message.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcCompareCfgValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject cfgObj = BusinessDataServiceHelper.loadSingle(context.getBillObj().getPkValue(), 
				"src_compare_config");
			if("C010906".equals(cfgObj.getString("winrule.number"))){
				return;
			}
			if("4".equals(cfgObj.getString("ruleassess"))){
				return;
			}
			
			// A missing source type leaves an empty number, which the exemption set check below
			// treats like any unlisted type, so checking continues.
			DynamicObject sourcetype=cfgObj.getDynamicObject("sourcetype");
			String sourcetypeNum="";
			if(sourcetype!=null){
				sourcetypeNum=sourcetype.getString("number");
			}
		// 指定的议价寻源方式直接返回
		Set<String> sourceTypeSet = SourceTypeEnums.getValues(SourceTypeEnums.NEGOTIATE_SOLE.getValue(),SourceTypeEnums.NEGOTIATE_SOLE2.getValue());
			if (sourceTypeSet.contains(sourcetypeNum)) {
				return;
			}
		if (!cfgObj.getBoolean("ispkgscheme")) {
			// 不按标段打分
			if (cfgObj.getDynamicObject("scheme") == null) {
				// Only the result flag is set here; no message text is added for a missing header
				// scheme.
				context.setSucced(false);
			}
		} else {
			// 按标段打分, 需要检查是否有未设置方案的标段
			Map<String, String> pkgSchemeMap = new HashMap<String, String>();
			DynamicObjectCollection rows = cfgObj.getDynamicObjectCollection("entryentity");
			for(DynamicObject row : rows) {
				// Keyed by package id as a string so it matches pkgRow.getString("id") below; a
				// later row for the same package overwrites an earlier one.
				pkgSchemeMap.put(row.getString("package.id"), row.getString("pkgscheme.id"));
			}
			DynamicObjectCollection pkgRows = QueryServiceHelper
					.query("src_packagef7", "id,packagename", new QFilter[]{new QFilter("project","=", Long.parseLong(context.getBillObj().getPkValue().toString()))});
			StringBuilder sb = new StringBuilder();
			for(DynamicObject pkgRow : pkgRows) {
				if (pkgSchemeMap.get(pkgRow.getString("id")) == null) {
					// Semicolons go only between names, e.g. packages P1 and P3 missing gives
					// "P1;P3".
					if (sb.length() > 0) {
						sb = sb.append(';').append(pkgRow.getString("packagename"));
					} else { 
						sb = sb.append(pkgRow.getString("packagename"));
					}
				}
			}
			if (sb != null && sb.length() > 0) {
				getUnSuccedResult(context, new StringBuilder(String
						.format(ResManager.loadKDString("这些标段未设置比价方案： %1$s。", "SrcCompareCfgValidator_0",
								"scm-src-opplugin"), sb)).append("\n").toString());
			}
		}
	}

}
