/*
 * Blocks submission of a supplier-invitation bill when no supplier row is marked invited, or when
 * some package of the parent project has no invited supplier. Source types grouped under
 * CONFIRM_PRICE skip every check. The package check runs only when the project's managetype is
 * neither "1" nor "3": getPackage collects the project's package ids from purchase-list rows,
 * validate removes the packages found on invited rows, and any that remain are looked up by name
 * and reported through getUnSuccedResult.
 */
package kd.scm.src.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 邀请供应商分录提交校验器
 *
 */
public class SrcInviteSupplierEntrySubmitValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		String sourceType = billObj.getString("sourcetype.number");
		// The source type is read through the sourcetype reference's number and compared with
		// every value in the confirm-price group.
		if (SourceTypeEnums.getValues(SourceTypeEnums.CONFIRM_PRICE.getValue()).contains(sourceType)) {
			return;
		}
		// 邀请供应商
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entrysupplier");
		List<DynamicObject> invitedRows = null;
		invitedRows = rows.stream().filter(row -> row.getBoolean("isinvite")).collect(Collectors.toList());
		// 如果没有邀请供应商
		if (invitedRows == null || invitedRows.size() == 0) {
			getUnSuccedResult(context, ResManager.loadKDString("未邀请供应商", "SrcInviteSupplierEntrySubmitValidator_0",
					"scm-src-opplugin", new Object[0]));
			return;
		}
		// 查询项目的管理方式
		long parentId = billObj.getLong("parentid");
		DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "managetype",
				new QFilter[] { new QFilter("id", "=", parentId) });
		// When no project record matches parentid, the check ends without an error.
		if (projectObj == null) {
			return;
		}
		String managetype = projectObj.getString("managetype");
		// Only managetypes other than "1" and "3" reach the package comparison.
		if ("1".equals(managetype) || "3".equals(managetype)) {
			return;
		}
		List<Long> projectPackage = this.getPackage(billObj);
		List<Long> entryPackage = invitedRows.stream().filter(row -> row.get("package.id") != null)
				.map(row -> row.getLong("package.id")).distinct().collect(Collectors.toList());
		// removeAll drops every project package that appears on an invited row; for example
		// project packages [1, 2, 3] with invited rows on packages 1 and 3 leave [2]. When no
		// invited row has a package, all project packages remain and are all reported.
		if (projectPackage != null && projectPackage.size() > 0 && entryPackage != null && entryPackage.size() > 0) {
			projectPackage.removeAll(entryPackage);
		}
		if (projectPackage == null || projectPackage.size() == 0) {
			return;
		}
		// Names of the packages still left are fetched for the message.
		DynamicObjectCollection packageObjs = QueryServiceHelper.query("src_packagef7", "packagename",
				new QFilter[] { new QFilter("package.id", "in", projectPackage) });
		StringBuilder sb = new StringBuilder();
		// The package names are separated by commas.
		for (DynamicObject packageObj : packageObjs) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(packageObj.getString("packagename"));
		}
		StringBuilder message = new StringBuilder(String.format(
				ResManager.loadKDString("标段：%1$s未邀请供应商。如果该标段无供应商报名，请发起“标的流标变更”，将该标段下所有标的都进行流标处理。",
						"SrcInviteSupplierEntrySubmitValidator_2", "scm-src-opplugin", new Object[0]),
				sb));
		getUnSuccedResult(context, message.toString());
	}

	/**
	 * Returns the distinct package ids of purchase-list rows in the bill's parent project that
	 * have a package, have isbizitem "0", and are not among the ended rows reported by
	 * PdsPurlistUtils.
	 */
	private List<Long> getPackage(DynamicObject dataEntity) {
		List<Long> packagelist = new ArrayList<>();
		long projectId = dataEntity.getLong("parentid");
		// 排除已终止的标的
		QFilter qFilter = new QFilter("project", "=", projectId);
		Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);
		// The not-in condition is added only when there are ended rows, so an empty id list never
		// reaches the filter.
		if (purListEndIds.size() > 0) {
			qFilter.and("purlist.id", "not in", purListEndIds);
		}
		qFilter.and("package", ">", 0);
		qFilter.and("isbizitem", "=", "0");
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "package.id",
				new QFilter[] { qFilter });
		// distinct keeps one id per package even when several purchase-list rows share it.
		packagelist = rows.stream().map(row -> row.getLong("package.id")).distinct().collect(Collectors.toList());
		return packagelist;
	}

}
