/*
 * Rejects a bill whose entryentity rows repeat the same file type and file class combination. The
 * check is scoped per package when the linked project's managetype is "2". Each row becomes a key
 * string via getKey. A second set gathers the keys seen more than once, so the failure message
 * lists each duplicated key once however often it repeats.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验文件类型、文件分类的组合是否重复(按标段)
 */
public class SrcBiddocTypeRepeatedValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the entry fields package and fileclass, which getKey reads when building row keys.
	 */
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<String>(8);
		propertys.add("entryentity.package");
		propertys.add("entryentity.fileclass");
		return propertys;
	}

	@Override
	public void validate(SrcValidatorData context) {
		verifyUnique(context);
	}

	/**
	 * 不能存在相同文件类型、文件分类的组合
	 */
	public void verifyUnique(SrcValidatorData context) {
		DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");

		if (null != rows && rows.size() != 0) {
			// With managetype "2" the package name becomes part of the key, so the same type and
			// class may recur across different packages.
			boolean isByPackage = "2".equals(context.getBillObj().getString("projectf7.managetype"));

			Set<String> set = new HashSet<>(rows.size());
			Set<String> repeatSet = new HashSet<>(rows.size());
			String fileTypeKey;
			for (DynamicObject row : rows) {
				fileTypeKey = getKey(row, isByPackage);
				// Rows without a file type get a null key and are skipped, so they can never count
				// as duplicates.
				if (null == fileTypeKey) { continue; }
				// Set.add returns false on the second and later occurrence; e.g. three rows with
				// key A_x put A_x into repeatSet once.
				if (!set.add(fileTypeKey)) {
					repeatSet.add(fileTypeKey);
				}
			}
			if (repeatSet.size() > 0) {
				if (isByPackage)
					context.setMessage(String.format(
							ResManager.loadKDString("同一标段不能存在相同文件类型、文件分类的组合：%1$s。",
									"SrcBiddocTypeRepeatedValidator_2", "scm-src-opplugin"),
							repeatSet.toString()));
				else
					context.setMessage(String.format(
							ResManager.loadKDString("不能存在相同文件类型、文件分类的组合：%1$s。",
									"SrcBiddocTypeRepeatedValidator_3", "scm-src-opplugin"),
							repeatSet.toString()));
				context.setSucced(false);
			}
		}
	}



	public String getKey(DynamicObject row, boolean isByPackage) {
		if (StringUtils.isBlank(row.get("packfiletype")))
			return null;

		// The key holds the type's name from BidDocTypeEnums rather than the stored packfiletype
		// value, and that name is what the message shows.
		String packfiletype = BidDocTypeEnums.getBidDocTypeName(row.getString("packfiletype"));

		// 按标段的保存下标段
		if (isByPackage) {
			// Key shape here is packagename_typename_fileclass; the other branch drops the package
			// part.
			return PdsCommonUtils.buildString(
					row.get("package.packagename"), "_",
					packfiletype, "_",
					row.get("fileclass"));
		} else {
			return PdsCommonUtils.buildString(
					packfiletype, "_",
					row.get("fileclass"));
		}



	}
}
