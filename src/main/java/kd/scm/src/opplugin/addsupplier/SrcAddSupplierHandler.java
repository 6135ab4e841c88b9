/*
 * Adds suppliers to a sourcing project from the rows of an add-supplier bill. It creates
 * tender-supplier records and per-round purchase-list records only where none exist yet. The
 * handler first gathers purchase-list and supplier ids, then preloads existing records into key
 * sets. It then walks each bill row's target purchase-list rows and each supplier, using set
 * insertion to skip duplicates. The context carries shared state between the steps: the loaded
 * bill, the prior purchase-list map, the current supplier name and the entity name that is
 * switched between creation calls. For a decision bill, assessment results are deleted and the
 * comparison calculation is rerun after saving.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 补充供应商操作处理handler
 */
public class SrcAddSupplierHandler implements ISrcAddSupplierHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcAddSupplierContext context) {
		addSupplier(context);
	}

	/**
	 * 补充供应商操作
	 * 
	 * @param context
	 *            补充供应商执行处理的上下文对象
	 */
	public void addSupplier(SrcAddSupplierContext context) {
		// The entityname and billid fields name the bill whose entry rows receive the added
		// suppliers.
		String entityname = context.getBillObj().getString("entityname");
		long billId = context.getBillObj().getLong("billid");
		DynamicObject negBillObj = context.getNegBillObj();
		// The bill is loaded only when the context lacks it and the id exists, so an unknown id
		// leaves negBillObj null instead of failing the load.
		if (null == negBillObj && QueryServiceHelper.exists(entityname, new QFilter[] { new QFilter("id", "=", billId) })) {//上下文中没有单据对象且数据库中存在时，从数据库中读取
			negBillObj = BusinessDataServiceHelper.loadSingle(billId, entityname);
			context.setNegBillObj(negBillObj);
		}

		long projectId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("project"));
		String turns = context.getBillObj().getString("turns");
		DynamicObjectCollection itemSupRows = context.getBillObj().getDynamicObjectCollection("entryentity");
		// With no entry rows there is nothing to add, so no queries run and nothing is saved.
		if (itemSupRows == null || itemSupRows.size() == 0) {
			return;
		}

		List<Long> purlistIds = new ArrayList<Long>(itemSupRows.size());
		List<Long> supplierIds = new ArrayList<Long>(itemSupRows.size());
		// Both lists are filled in place and may hold repeats, since each supplier is added once
		// per purchase-list row it pairs with; they only feed the "in" filters below.
		getPurlistIdsSupplierIds(context, itemSupRows, purlistIds, supplierIds);

		Map<String, DynamicObject> purlistCompMap = SrcPurListUtil.getPurlistAllEntryMap(projectId);
		BizLog.log(String.format(ResManager.loadKDString("补充供应商-原始标的size:%1$s。", "SrcAddSupplierHandler_2", "scm-src-opplugin"),
				purlistCompMap.size()));
		Map<String, DynamicObject> compMap = SrcPurListUtil.getPurlistCompDataMap(entityname, billId);
		BizLog.log(String.format(
				ResManager.loadKDString("补充供应商-议价单组件标识及对应组件数据size:%1$s。", "SrcAddSupplierHandler_3", "scm-src-opplugin"),
				compMap.size()));

		QFilter tenderQFilter = new QFilter("billid", "=", projectId);
		DynamicObjectCollection tenderSupRows = QueryServiceHelper.query("src_bidopensupplier", "package.id,supplier.id",
				tenderQFilter.toArray());
		Set<String> tenderSupSet = tenderSupRows.stream().map(
				e -> e.getString("package.id") + '|' + e.getString("supplier.id")).collect(Collectors.toSet());

		BizLog.log(String.format(
				ResManager.loadKDString("补充供应商-当前项目已有回标详情:%1$s。", "SrcAddSupplierHandler_4", "scm-src-opplugin"),
				tenderSupSet.toString()));

		QFilter purlistQFilter = new QFilter("project", "=", projectId).and("turns", "=", turns);
		DynamicObjectCollection purlistRows = QueryServiceHelper.query("src_purlistf7",
				"turns,purlist.id,suppliertype,supplier.id", purlistQFilter.toArray());
		Set<String> purlistSupSet = purlistRows.stream().map(
				e -> e.getString("turns") + '|' + e.getString("purlist.id") + '|' + e.getString("supplier.id")).collect(
						Collectors.toSet());
		BizLog.log(String
				.format(ResManager.loadKDString("补充供应商-议价当前轮次采购清单F7数据:%1$s。", "SrcAddSupplierHandler_5", "scm-src-opplugin"),
						purlistSupSet.toString()));

		// The "in" conditions on purlist and supplier are independent, so any opened row whose
		// purchase list and supplier each appear in the lists matches, not only the exact pairs
		// from the bill.
		QFilter preEntryFilter = new QFilter("project", "=", projectId);
		preEntryFilter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
		preEntryFilter.and("purlist", "in", purlistIds);
		preEntryFilter.and("supplier", "in", supplierIds);
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
		DynamicObject[] prePurlistRows = BusinessDataServiceHelper.load("src_purlistf7", selectFields,
				preEntryFilter.toArray());
		if (null != prePurlistRows && prePurlistRows.length > 0) {
			List<DynamicObject> rows = new ArrayList<>(prePurlistRows.length);
			for (DynamicObject prePurlistRow : prePurlistRows) {
				rows.add(prePurlistRow);
			}
			// Grouping by "purlistId_supplierId" and taking the first element keeps one row per
			// pair when several exist; the map is only set when rows were found.
			Map<String, DynamicObject> prePurlistMap =
					rows.stream().collect(Collectors.groupingBy(
							e -> e.getString("purlist.id") + '_' + e.getString("supplier.id"), Collectors
									.collectingAndThen(Collectors.toList(), value -> value.get(0))));
			context.setPrePurlistMap(prePurlistMap);
		}

		List<DynamicObject> tenderSupObjs = new ArrayList<>(16);
		List<DynamicObject> purlistCompObjs = new ArrayList<>(16);
		for (DynamicObject itemSupRow : itemSupRows) {
			// Which rows come back depends on the bill's addsupplier mode; see getPurlistRows.
			DynamicObjectCollection rows = getPurlistRows(context, itemSupRow);
			if (null == rows || rows.size() == 0) {
				continue;
			}

			for (DynamicObject row : rows) {
				long purlistId = row.getLong("purlist.id");
				long packageId = row.getLong("purlist.package.id");

				// 补充供应商:跳过供应商为空的数据
				List<Long> supplierIdList = MultiBasedataUtils.getBasedataIdList(itemSupRow, "supplier");
				if (supplierIdList.size() == 0) {
					continue;
				}
				// Maps supplier id to its multi-value entry, keeping the first on duplicates, only
				// to look up the supplier's name.
				Map<Long, DynamicObject> supMap =
						itemSupRow.getDynamicObjectCollection("supplier").stream().collect(
								Collectors.groupingBy(e -> e.getLong("fbasedataid.id"), Collectors.collectingAndThen(
										Collectors.toList(), value -> value.get(0))));
				for (Long supplierId : supplierIdList) {
					DynamicObject supObj = supMap.get(supplierId);
					if (null != supObj) {
						// The name is reset to null when the supplier has no entry, so the
						// previous supplier's name does not stay in the context for the create
						// calls below.
						context.setSupplierName(supObj.getString("fbasedataid.name"));
					} else {
						context.setSupplierName(null);
					}

					String pkgSupKey = String.valueOf(packageId) + '|' + supplierId;
					// Set.add returns false for a key already present, so each package and
					// supplier pair gets at most one tender record per run, counting pairs already
					// in the database.
					if (tenderSupSet.add(pkgSupKey)) {
						DynamicObject tenderSupObj = SrcAddSupplierFacade.createTenderSupplier(context, projectId,
								packageId, supplierId);
						BizLog.log(String.format(
								ResManager.loadKDString("补充供应商-创建回标详情:%1$s|%2$s|%3$s。", "SrcAddSupplierHandler_6",
										"scm-src-opplugin"), projectId, packageId, supplierId));
						if (tenderSupObj != null) {
							tenderSupObjs.add(tenderSupObj);
						}
					}

					String turnsPurlistSupKey = turns + '|' + purlistId + '|' + supplierId;
					BizLog.log(String
							.format(ResManager.loadKDString("补充供应商-turns|purlistId|supplierId:%1$s。", "SrcAddSupplierHandler_7",
									"scm-src-opplugin"), turnsPurlistSupKey));
					// As with tender records, each round, purchase list and supplier triple is
					// created once, even when several bill rows name the same supplier.
					if (purlistSupSet.add(turnsPurlistSupKey)) {
						BizLog.log(String.format(
								ResManager.loadKDString("补充供应商-创建当前轮次采购清单:%1$s。", "SrcAddSupplierHandler_8",
										"scm-src-opplugin"), turnsPurlistSupKey));
						DynamicObject purlistCompObj = SrcAddSupplierFacade.createPurlistEntry(context, purlistCompMap,
								compMap, billId, turns, purlistId, supplierId, entityname);
						// The contains check keeps the list free of an object the facade hands
						// back twice.
						if (purlistCompObj != null && !purlistCompObjs.contains(purlistCompObj)) {
							purlistCompObjs.add(purlistCompObj);
							BizLog.log(String.format(
									ResManager.loadKDString("补充供应商-创建的采购清单添加到集合:%1$s。", "SrcAddSupplierHandler_9",
											"scm-src-opplugin"), purlistCompObjs.size()));
						}
					}
				}
			}
		}

		// 保存单据
		if (tenderSupObjs.size() > 0) {
			// 补充已报名供应商
			context.setEntityname("src_enrollsupplier");
			// Both calls receive the same tender list; each runs with a different entity name in
			// the context, first enrollment, then invitation.
			SrcAddSupplierFacade.createInviteSupplier(context, projectId, tenderSupObjs);

			// 补充受邀供应商
			context.setEntityname("src_supplierinvite");
			SrcAddSupplierFacade.createInviteSupplier(context, projectId, tenderSupObjs);
			// Tender records are saved only after both invite calls have run on them.
			SaveServiceHelper.save(tenderSupObjs.toArray(new DynamicObject[0]));
			BizLog.log(String.format(
					ResManager.loadKDString("“补充供应商-保存回标详情”为%1$s。", "SrcAddSupplierHandler_10", "scm-src-opplugin"),
					tenderSupObjs.size()));
		}

		if (purlistCompObjs.size() > 0) {
			SaveServiceHelper.save(purlistCompObjs.toArray(new DynamicObject[0]));
			BizLog.log(String.format(
					ResManager.loadKDString("补充供应商-保存采购清单:%1$s", "SrcAddSupplierHandler_11", "scm-src-opplugin"),
					purlistCompObjs.size()));
		}

		// 定标单补充供应商删除评标结果行并重新调用综合计算
		if ("src_decision".equals(entityname) && (tenderSupObjs.size() > 0 || purlistCompObjs.size() > 0)) {
			BizLog.log(ResManager.loadKDString("【补充供应商-定标单补充供应商删除评标结果并调用综合计算】", "SrcAddSupplierHandler_12",
					"scm-src-opplugin"));
			// Old assessment rows for the project are removed before recalculation, so the
			// comparison is computed without them.
			DeleteServiceHelper.delete("src_bidassess_biz",
					new QFilter[] { new QFilter("billid", "=", projectId) });
			SrcCalcHelper.syntheticalCalculate("src_compare", projectId);
		}
		BizLog.log(ResManager.loadKDString("【补充供应商-end】", "SrcAddSupplierHandler_13", "scm-src-opplugin"));

	}

	/**
	 * 获得采购清单数据
	 * 
	 * @param context
	 * @param itemSupRow
	 * @return
	 */
	public DynamicObjectCollection getPurlistRows(SrcAddSupplierContext context, DynamicObject itemSupRow) {
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("project"));
		// An empty addsupplier value counts as "1". Mode 1 uses every purchase list of the
		// project, 2 uses the row's package and 3 uses the bid package named by the row. Any other
		// value uses the bill row itself, so its own purlist.id and purlist.package.id are read.
		String addSupType = PdsCommonUtils.object2String(context.getBillObj().getString("addsupplier"), "1");
		switch (addSupType) {
			case "1":
				return getProjectPurlist(projectId);
			case "2":
				return getPackagePurlist(projectId, itemSupRow.getLong("package.id"));
			case "3":
				return getBidPackagePurlist(projectId, itemSupRow.getString("packagename"));
			default:
				DynamicObjectCollection rows = new DynamicObjectCollection();
				rows.add(itemSupRow);
				return rows;
		}
	}

	/**
	 * 获取该项目下的所有采购清单数据
	 * 
	 * @param projectId
	 * @return
	 */
	public DynamicObjectCollection getProjectPurlist(long projectId) {
		QFilter qfilter = getBaseQFilter(projectId);
		return getPurlistRows(qfilter);
	}

	/**
	 * 根据包件获取采购清单
	 * 
	 * @param projectId
	 * @param packageId
	 * @return
	 */
	public DynamicObjectCollection getPackagePurlist(long projectId, long packageId) {
		QFilter qfilter = getBaseQFilter(projectId);
		qfilter.and("package", "=", packageId);
		return getPurlistRows(qfilter);
	}

	/**
	 * 根据投标包件获取采购清单
	 * 
	 * @param projectId
	 * @param packagename
	 * @return
	 */
	public DynamicObjectCollection getBidPackagePurlist(long projectId, String packagename) {
		// The parent id is compared as a string form of the project id.
		QFilter qfilter = new QFilter("parentid", "=", String.valueOf(projectId));
		qfilter.and("packagename", "=", packagename);
		DynamicObject row = BusinessDataServiceHelper.loadSingle("src_bidpackagef7", "purlist", qfilter.toArray());
		if (null == row) {
			// A null result, when no bid package matches, is skipped by callers like an empty
			// collection.
			return null;
		}
		qfilter = getBaseQFilter(projectId);
		Set<Long> purlistIds = MultiBasedataUtils.getBasedataIdSet(row, "purlist");
		qfilter.and("purlist", "in", purlistIds);
		return getPurlistRows(qfilter);
	}

	public QFilter getBaseQFilter(long projectId) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		// A supplier of 0 selects purchase-list rows that have no supplier set yet.
		qfilter.and("supplier", "=", 0L);
		// 过滤采购清单完结的数据
		Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);
		// Purchase lists that have been completed are excluded, so no suppliers are added to them.
		qfilter.and("purlist.id", "not in", purListEndIds);
		return qfilter;
	}

	/**
	 * 获得采购清单数据
	 * 
	 * @param qfilter
	 * @return
	 */
	public DynamicObjectCollection getPurlistRows(QFilter qfilter) {
		// Only the two fields that the callers read are queried.
		return QueryServiceHelper.query("src_purlistf7", "purlist.id,purlist.package.id", qfilter.toArray());
	}

	/**
	 * 获取采购清单id和供应商id
	 *
	 * @param context
	 * @param itemSupRows
	 * @param purlistIds
	 * @param supplierIds
	 */
	public void getPurlistIdsSupplierIds(SrcAddSupplierContext context, DynamicObjectCollection itemSupRows,
			List<Long> purlistIds, List<Long> supplierIds) {
		// This loop mirrors the one in addSupplier, so the collected ids cover the same
		// purchase-list and supplier pairs.
		for (DynamicObject itemSupRow : itemSupRows) {
			DynamicObjectCollection rows = getPurlistRows(context, itemSupRow);
			if (null == rows || rows.size() == 0) {
				continue;
			}

			for (DynamicObject row : rows) {
				long purlistId = row.getLong("purlist.id");
				// 补充供应商:跳过供应商为空的数据
				List<Long> supplierIdList = MultiBasedataUtils.getBasedataIdList(itemSupRow, "supplier");
				if (supplierIdList.size() == 0) {
					continue;
				}
				supplierIds.addAll(supplierIdList);
				purlistIds.add(purlistId);
			}
		}
	}

}
