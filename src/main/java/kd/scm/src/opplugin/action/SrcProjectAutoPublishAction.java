/*
 * Automatically publishes a sourcing project inside one required transaction. The source data is
 * expanded into auto-publish objects, which are split into groups that get only quote bills, only
 * tender bills, or both. Any exception marks the transaction for rollback and is rethrown as a
 * KDBizException carrying the stack trace text.
 */
package kd.scm.src.opplugin.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

public class SrcProjectAutoPublishAction extends SrcPurDataHandleAction {

	public static final String TARGETOBJ = "targetObj";

	@Override
	public void doExecute() {
		try (TXHandle txHandle = TX.required()){
			try {
				this.autoPublish();
			} catch (Exception e) {
				txHandle.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
	}


	public void autoPublish(){
		// 获取需要操作的源单数据包
		DynamicObject obj = this.getSourceData();

		// 获取需要操作的源单数据端对应的外层数据包集合
		DynamicObject[] autoPublishObj = SrcBidCompTplUtil.getAutoPublishObjs(new DynamicObject[] {obj});
		DynamicObject[] onlyCreateQuoObjs = SrcBidCompTplUtil.getOnlyCreateQuoObjs(autoPublishObj);
		SrcQuoteUtil.createQuoteBill(onlyCreateQuoObjs,null);
		DynamicObject[] onlyCreateTenderObjs = SrcBidCompTplUtil.getOnlyCreateTenderObjs(autoPublishObj);
		// The only-tender group is created with flag true, while the group that gets both bills
		// passes false below.
		SrcTenderUtil.createTenderBill(onlyCreateTenderObjs, true, null);
		DynamicObject[] allCreateObjs = SrcBidCompTplUtil.getAllCreateObjs(autoPublishObj);
		// Only the group that gets both bills is guarded by a length check; here quote bills are
		// created before tender bills.
		if(allCreateObjs.length>0){
			SrcQuoteUtil.createQuoteBill(allCreateObjs,null);
			SrcTenderUtil.createTenderBill(allCreateObjs, false, null);
		}
	}

}
