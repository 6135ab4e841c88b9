/*
 * Wraps the source bill id from the input arguments in a one-element list and passes it to
 * SrcPurlistAutoAuditUtil.submitThenAudit.
 */
package kd.scm.src.opplugin.action;

import java.util.ArrayList;
import java.util.List;

import kd.scm.src.common.util.SrcPurlistAutoAuditUtil;

public class SrcProjectAutoAuditPurlistAction extends SrcPurDataHandleAction{
	
	public static final String TARGETOBJ = "targetObj";
	@Override
	public void doExecute() {
		Long billId = Long.valueOf(this.context.getInputArgs().getSourceBillId());
		List<Long> idList = new ArrayList(1);
		idList.add(billId);
		SrcPurlistAutoAuditUtil.submitThenAudit(idList);
	}

}
