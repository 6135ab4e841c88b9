/*
 * After an enrollment that succeeds under auto publish, creates bids for the selected suppliers
 * and notifies them. autoPublishHandle creates the tender or quote bills, and updatePublishStatus
 * marks the selected invite rows published. batchPublishSendMsg then runs the batch send operation
 * on the pds_sendmessage record. The last two steps each call isAutoPublishSucced, which checks
 * for tender or quote bills of the selected suppliers, so they act only when such a bill exists.
 * An exception stops the remaining steps and is logged to the context rather than thrown.
 */
package kd.scm.src.opplugin.enroll;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.common.util.SrcPublishUtils;

/**
 * <p>投报标单
 *
 */
public class SrcTenderBillHandler implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {
		// Both flags must hold; enrollments without auto publish get no bills here.
		if (context.isAutoPublish() && context.isSucced()) {
			try {
				// 创建投报标单
				autoPublishHandle(context);
				// 更新投报标供应商状态为已发布
				updatePublishStatus(context);
				// 批量发布发送消息
				batchPublishSendMsg(context);
			} catch (Exception e) {
				logErrorMessage(context, e, null);
			}
		}
	}

	private void autoPublishHandle(PdsEnrollContext context) {
		// The single project object is wrapped in an array for the batch utility.
		SrcPublishUtils.autoPublish(new DynamicObject[]{context.getProjectObj()}, context.getSelectSupplierList());

	}

	private void updatePublishStatus(PdsEnrollContext context) {
		// When no bill exists, the invite rows keep their status and a localized message is logged
		// instead.
		if (isAutoPublishSucced(context)) {
			Set<Long> selectEntryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
					.collect(Collectors.toSet());
			// 更新投报标供应商状态为已发布
			SrcPublishUtils.updatePublishStatus("src_supplierinvite", selectEntryIds);
		} else {
			logErrorMessage(context, null, ResManager.loadKDString("没有自动创建出投标单或报价单。",
					"SrcTenderBillHandler_0", "scm-src-opplugin", new Object[0]));
		}
	}

	private void batchPublishSendMsg(PdsEnrollContext context) {
		if (isAutoPublishSucced(context)) {
			// The message record is loaded with the project id as its key.
			DynamicObject billObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(),
					"pds_sendmessage");
			PdsCommonUtils.doOperation(billObj, "batchpublishsendmsg");
		}
	}

	/**
	 * 判断投报标单是否已经自动发布成功
	 * 
	 * @param context
	 * @return
	 */
	public boolean isAutoPublishSucced(PdsEnrollContext context) {
		// Selected ids are invite entry ids, so the rows are reloaded to get their supplier ids
		// for the bill query. If a selected supplier has only a quote bill, the second check finds
		// it and the result is true.
		QFilter qfilter = new QFilter("project", "=", context.getProjectId());
		Set<Long> selectEntryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
				.collect(Collectors.toSet());
		DynamicObjectCollection entryCols = SupplierUtil.reloadSupplierCollection("src_supplierinvite",
				selectEntryIds);
		Set<Long> supplierIds = entryCols.stream().map(e -> e.getLong("supplier.id"))
				.collect(Collectors.toSet());
		qfilter.and("supplier", "in", supplierIds);
		// Returns false only when neither entity has a bill for the project and any of those
		// suppliers.
		if (!QueryServiceHelper.exists("tnd_tenderbill", qfilter.toArray())
				&& !QueryServiceHelper.exists("tnd_quotebill", qfilter.toArray())) {
			return false;
		}
		return true;
	}

}
