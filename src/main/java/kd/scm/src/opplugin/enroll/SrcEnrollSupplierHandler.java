/*
 * Creates src_enrollsupplier records when a supplier's enrollment succeeds. Existing rows for the
 * same project and supplier are deleted first. Then one row is built per package when the manage
 * type is "2", or a single row otherwise. Each row gets the enrollment attachments, the time, the
 * login IP, a download flag and, under auto publish, a preselected mark. The rows go into the
 * context; without auto publish they are saved and reloaded by id, so the context holds stored
 * copies.
 */
package kd.scm.src.opplugin.enroll;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * <p>报名创建报名供应商处理
 *
 */
public class SrcEnrollSupplierHandler implements IPdsEnrollHandler {


	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {
		// A failed enrollment leaves existing records untouched, because the delete below only
		// runs on success.
		if (context.isSucced()) {
			createEnrollSupplier(context);
		}
	}

	protected void createEnrollSupplier(PdsEnrollContext context) {
		// 先删除已有报名的供应商
		QFilter qfilter = new QFilter("billid", "=", context.getProjectId());
		qfilter.and("supplier.id", "=", context.getSupplierId());
		DeleteServiceHelper.delete("src_enrollsupplier", qfilter.toArray());

		List<DynamicObject> enrollSupplierList = new ArrayList<>();
		DynamicObjectCollection attachRows = context.getBillObj()
				.getDynamicObjectCollection("enrollbidattach");
		boolean hasDownLoadDoc = hasDownloadBiddocLog
				(context.getProjectId(), context.getSupplierId());
		// 按项目下已有报名供应商数量取序号
		int indexSeq = getIndexSeq(context);
		for (DynamicObject packageObj : context.getPackageObjs()) {
			long packageId = 0L;
			// For any other manage type, packageId stays 0 and only the first package object is
			// used.
			if (null != context.getManageType() && "2".equals(context.getManageType())) {
				// 按包报名的要取出对应的包进行报名
				DynamicObject basedataObj = packageObj.getDynamicObject("fbasedataid");
				packageId = (long) basedataObj.getPkValue();
			}
			DynamicObject supplierObj = SupplierUtil.createSupplierObj("src_enrollsupplier", context,
					indexSeq, packageId);
			// cloneAttachment is called once per row on the enrollbidattach entries of the
			// enrollment bill.
			supplierObj.set("bidattach", PdsCommonUtils.cloneAttachment(attachRows));
			supplierObj.set("applytime", TimeServiceHelper.now());//报名时间
			supplierObj.set("supplierip", PdsCommonUtils.getLoginIp());
			if (hasDownLoadDoc) {
				supplierObj.set("isdownload", "1");
			}
			// 是否选定
			if (context.isAutoPublish()) {
				supplierObj.set("isselect", "1");
				supplierObj.set("note",
						ResManager.loadKDString("系统自动推荐入围。","SrcEnrollSupplierHandler_0",
								"scm-src-opplugin", new Object[0]));
			}
			enrollSupplierList.add(supplierObj);
			//如果不按包报名则退出循环
			if (packageId == 0L) {
				break;
			}
		}
		context.setEnrollSupplierList(enrollSupplierList);

		// Ids are read after saving, so the reload fetches the newly stored rows.
		if (!context.isAutoPublish()) {
			PdsCommonUtils.saveDynamicObjects(enrollSupplierList);
			Set<Long> enrollEntryIds = context.getEnrollSupplierList().stream().map(e -> e.getLong("id"))
					.collect(Collectors.toSet());
			// 重新取数据，防止表单后续需要字段的值为空
			enrollSupplierList = SupplierUtil.reloadSupplierList("src_enrollsupplier",
					enrollEntryIds);
			context.setEnrollSupplierList(enrollSupplierList);
		}
	}

	/**
	 * Returns the number of src_enrollsupplier rows for the project plus one, or 1 when none exist
	 * or the query gives null. For example, 2 existing rows give 3.
	 */
	private int getIndexSeq(PdsEnrollContext context) {
		int indexSeq = 1;
		QFilter projectFilter = new QFilter("billid", "=", context.getProjectId());
		DynamicObjectCollection rows = QueryServiceHelper.query(
				"src_enrollsupplier", "id", projectFilter.toArray());
		if (null != rows && rows.size() > 0) {
			indexSeq = rows.size()+1;
		}
		return indexSeq;
	}
	
	/**
	 * 是否存在下载标书
	 * 
	 * @param projectId
	 * @param supplierId
	 * @return
	 */
	private boolean hasDownloadBiddocLog(long projectId, long supplierId) {
		// Looks for a bachdowload operation on the project in src_bizoperatelog. When supplierId
		// is 0 or less the supplier filter is dropped, so any supplier's download counts.
		QFilter qFilter = new QFilter("project", "=", projectId);
		qFilter.and("opkey", "=", "bachdowload");
		if (supplierId > 0) {
			Set<Long> supIdSet = new HashSet<>(1);
			supIdSet.add(supplierId);
			qFilter.and("supplier.fbasedataid", "in", supIdSet);
		}
		return QueryServiceHelper.exists("src_bizoperatelog", qFilter.toArray());
	}
}
