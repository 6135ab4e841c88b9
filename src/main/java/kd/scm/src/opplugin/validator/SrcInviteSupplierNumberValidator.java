/*
 * Validates the suppliers invited for a sourcing project in two steps, stopping after a step that
 * marks the context unsuccessful. For src_supplier_invite bills, validateRepeatSuppliers rejects
 * rows that share the same package, supplier type and supplier. validateWinSuppliers then takes
 * the required winning-plus-alternate count and minimum bidder count from the parent view's rule
 * pages or from the project record, groups the invited rows by item, package or purchase-list row
 * according to managetype, and reports every group whose supplier count falls below either
 * threshold. Both steps record results on the shared SrcValidatorData through setMessage and
 * setSucced.
 */
package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcAppCache;

/**
 * 邀请供应商校验器
 *
 */
public class SrcInviteSupplierNumberValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		// 校验供应商是否存在相同
		if (Objects.equals(billObj.getDataEntityType().getName(), "src_supplier_invite")) {
			this.validateRepeatSuppliers(context);
			// A failed duplicate check ends validation before the count check runs.
			if (!context.isSucced()) {
				return;
			}
		}
		this.validateWinSuppliers(context);
		if (!context.isSucced()) {
			return;
		}
	}

	public void validateRepeatSuppliers(SrcValidatorData context){
		String managetype=context.getBillObj().getString("projectf7.managetype");
		DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entrysupplier");
		// The key joins package, supplier type and supplier ids, e.g. package 5, type "1",
		// supplier 9 gives "5|1|9"; the filter below drops rows whose supplier.id is not positive,
		// so empty supplier rows never count as duplicates.
		Function< DynamicObject , String> function = e -> e.getString("package.id")+"|"+e.getString("suppliertype")+"|"+e.getString("supplier.id");
		Map<String, List<DynamicObject>> groupMap = rows.stream()
				.filter(e -> e.getLong("supplier.id") > 0 )
				.collect(Collectors.groupingBy(function));
		if(groupMap.size() == 0){
			return;
		}else{
			// Every group with more than one row calls setMessage and setSucced(false); for
			// managetype "1" or "3" the wording leaves out the package name.
			for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()){
				List<DynamicObject> groupRows = entry.getValue();
				if(groupRows.size() > 1){
					if("1".equals(managetype) || "3".equals(managetype)){
						context.setMessage(MessageFormat.format(ResManager.loadKDString("供应商:{0}重复。",
								"SrcInviteSupplierNumberValidator_0", "scm-src-opplugin", new Object[0]),
								groupRows.get(0).getString("supplier.name")));
					}else {
						context.setMessage(MessageFormat.format(ResManager.loadKDString("标段:{0}的供应商:{1}重复。",
								"SrcInviteSupplierNumberValidator_1", "scm-src-opplugin", new Object[0]),
								groupRows.get(0).getString("package.packagename"),groupRows.get(0).getString("supplier.name")));
					}
					context.setSucced(false);
				}
			}
		}
	}
	/**
	 * 校验邀请供应商数量是否不小于中标+备选供应商数量及最低参与供应商数量
	 */
	public void validateWinSuppliers(SrcValidatorData context) {

		// 获取父视图
		IFormView parentView = context.getView().getParentView();
		DynamicObject parentObj = parentView.getModel().getDataEntity(true);
		String pentityKey = parentView.getEntityId();
		// 如果不是项目和邀请供应商父页面,则不需要校验
		if (!"src_project".equals(pentityKey) && !"src_invitesupplier".equals(pentityKey)) {
			return;
		}
		String managetype = parentObj.getString("managetype");

		// Both thresholds start at 0, so if no rule page or value supplies them no group can fall
		// below them.
		int winSupplier = 0;
		int bidNumber = 0;
		// 父视图为项目时取规则页面上的数量,否则取项目上的数量
		if ("src_project".equals(pentityKey)) {
			// 获取规则中最少参与供应商数和中标+备选供应商数
			String winRulePageId = SrcAppCache.get("winrulepageid", String.class, parentView);
			IFormView winRulePage = parentView.getView(winRulePageId);
			if (Objects.nonNull(winRulePage)) {
				// For example winerqty 2 and alterqty 1 give a required count of 3.
				winSupplier = winRulePage.getModel().getDataEntity().getInt("winerqty")
						+ winRulePage.getModel().getDataEntity().getInt("alterqty");
				bidNumber = winRulePage.getModel().getDataEntity().getInt("biderqty");
			}
			// vierule规则页面存在时以其数量为准
			String vieRulePageId = SrcAppCache.get("vierulepageid", String.class, parentView);
			// The vie rule page is read after the win rule page, so when both exist its values
			// replace the earlier ones.
			IFormView vieRulePage = parentView.getView(vieRulePageId);
			if (Objects.nonNull(vieRulePage)) {
				winSupplier = vieRulePage.getModel().getDataEntity().getInt("winerqty")
						+ vieRulePage.getModel().getDataEntity().getInt("alterqty");
				bidNumber = vieRulePage.getModel().getDataEntity().getInt("bidnumber");
			}
		} else {
			// From an invite-supplier page the thresholds come from the project record loaded by
			// the parent's primary key.
			DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(parentObj.getPkValue(),
					"src_projectf7");
			winSupplier = projectObj.getInt("winerqty") + projectObj.getInt("alterqty");
			// 模板含src_vie_rule组件时取bidnumber,否则取biderqty
			List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(parentObj);
			if (compKeys.contains("src_vie_rule")) {
				bidNumber = projectObj.getInt("bidnumber");
			} else {
				bidNumber = projectObj.getInt("biderqty");
			}
		}
		// 获取邀请供应商
		DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection(this.getEntryKey(context));
		// 如果没有邀请供应商
		if (rows == null || rows.size() == 0) {
			return;
		}
		// 按照不同管理方式分组,key为分录父id、标段id或标的id
		Map<String, List<DynamicObject>> groupMap = new HashMap<>();
		// Managetype "1" groups invited rows by entryparentid, "2" groups invited rows that have a
		// package by package id, and "3" groups every row that has a purchase-list reference by
		// its id; any other value leaves the map empty and produces no message.
		if (Objects.equals(managetype, "1")) {
			groupMap = rows.stream().filter(row -> row.getBoolean("isinvite"))
					.collect(Collectors.groupingBy(row -> row.getString("entryparentid")));
		} else if (Objects.equals(managetype, "2")) {
			groupMap = rows.stream()
					.filter(row -> row.getBoolean("isinvite") && row.get("package") != null)
					.collect(Collectors.groupingBy(row -> row.getString("package.id")));
		} else if (Objects.equals(managetype, "3")) {
			groupMap = rows.stream().filter(row -> Objects.nonNull(row.get("purlist")))
					.collect(Collectors.groupingBy(row -> row.getString("purlist.id")));
		}
		StringBuilder winBuilder = new StringBuilder();
		StringBuilder bidBuilder = new StringBuilder();
		for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
			int qty = 0;
			if (Objects.equals(managetype, "1") || Objects.equals(managetype, "2")) {
				// For "1" and "2" the count is the number of invited rows in the group; for "3" it
				// is the size of the supplier collection on the group's first row.
				qty = entry.getValue().size();
			} else if (Objects.equals(managetype, "3")) {
				qty = entry.getValue().get(0).getDynamicObjectCollection("supplier").size();
			}
			// With a required count of 3, a package group with 2 invited rows adds its name here;
			// with a minimum bidder count of 2 the same group is not added to bidBuilder.
			if (qty < winSupplier) {
				// 拼接名称
				this.joinNames(winBuilder, managetype, entry.getValue());
			}
			if (qty < bidNumber) {
				this.joinNames(bidBuilder, managetype, entry.getValue());
			}
		}
		StringBuilder message = new StringBuilder();
		// substring drops the trailing separator that joinNames appends after each name; the
		// managetype "1" messages do not show the joined names.
		if (winBuilder.length() > 0) {
			if (Objects.equals("1", managetype)) {
				message.append(String.format(
						ResManager.loadKDString("邀请的供应商数量小于中标+备选供应商数量(%1$s个)。",
								"SrcInviteSupplierNumberValidator_14", "scm-src-opplugin", new Object[0]),
						winSupplier));
			} else if (Objects.equals("2", managetype)) {
				message.append(String.format(
						ResManager.loadKDString("标段：%1$s邀请的供应商数量小于中标+备选供应商数量(%2$s个)。",
								"SrcInviteSupplierNumberValidator_15", "scm-src-opplugin", new Object[0]),
						winBuilder.substring(0, winBuilder.length() - 1), winSupplier));
			} else if (Objects.equals("3", managetype)) {
				message.append(String.format(
						ResManager.loadKDString("标的：%1$s邀请的供应商数量小于中标+备选供应商数量(%2$s个)。",
								"SrcInviteSupplierNumberValidator_16", "scm-src-opplugin", new Object[0]),
						winBuilder.substring(0, winBuilder.length() - 1), winSupplier));
			}
		}
		if (bidBuilder.length() > 0) {
			if (Objects.equals("1", managetype)) {
				message.append(String.format(ResManager.loadKDString("邀请的供应商数量小于最低参与供应商数量(%1$s个)。",
						"SrcInviteSupplierNumberValidator_11", "scm-src-opplugin", new Object[0]), bidNumber));
			} else if (Objects.equals("2", managetype)) {
				message.append(String.format(
						ResManager.loadKDString("标段：%1$s邀请的供应商数量小于最低参与供应商数量(%2$s个)。",
								"SrcInviteSupplierNumberValidator_12", "scm-src-opplugin", new Object[0]),
						bidBuilder.substring(0, bidBuilder.length() - 1), bidNumber));
			} else if (Objects.equals("3", managetype)) {
				message.append(String.format(
						ResManager.loadKDString("标的：%1$s邀请的供应商数量小于最低参与供应商数量(%2$s个)。",
								"SrcInviteSupplierNumberValidator_13", "scm-src-opplugin", new Object[0]),
						bidBuilder.substring(0, bidBuilder.length() - 1), bidNumber));
			}
		}
		// The win and bidder messages are joined into one text before the context is marked
		// failed.
		if (message.length() > 0) {
			context.setMessage(message.toString());
			context.setSucced(false);
		}
	}

	/**
	 * src_supplier_invite bills keep supplier rows in entrysupplier; every other entity uses
	 * entryentity.
	 */
	private String getEntryKey(SrcValidatorData context) {
		String entryKey = "entryentity";
		String entityId = context.getBillObj().getDataEntityType().getName();
		if (Objects.equals(entityId, "src_supplier_invite")) {
			entryKey = "entrysupplier";
		} else if (Objects.equals(entityId, "src_itemsupplier")) {
			entryKey = "entryentity";
		}
		return entryKey;
	}

	/**
	 * Takes the display name from the group's first row by managetype, uses a fixed label for "1",
	 * and follows each name with 、.
	 */
	private void joinNames(StringBuilder stringBuilder, String managetype, List<DynamicObject> objs) {
		String name = null;
		if ("1".equals(managetype)) {
			name = "ByItem";
		} else if ("2".equals(managetype)) {
			name = objs.get(0).getString("package.packagename");
		} else if ("3".equals(managetype)) {
			name = objs.get(0).getString("purlist.materialnane");
		}
		stringBuilder.append(name);
		stringBuilder.append('、');
	}
}
