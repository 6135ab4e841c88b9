/*
 * On project audit, marks the decision bill as open and builds its purchase list data in one step
 * when the project allows it. Direct, online and internal-sale source types return at once. The
 * decision is read from src_predecision when the flow has a pre-decision node, or from
 * src_decision otherwise, keyed by project id in both cases. Only after
 * SrcPurListUtil.isQuickBuildPurListData approves it is openstatus saved as open and the list
 * built.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * <p>寻源项目审核快速构建采购清单数据
 *
 */
public class SrcQuickBuildPurListData implements IExtPluginHandler {
	
	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getOnPreparePropertys() {
		Set<String> proSet = new HashSet<>(4);
		proSet.add("sourceclass");
		proSet.add("srctype");
		proSet.add("sourcetype");
		return proSet;
	}
	
	@Override
	public void process(ExtPluginContext context) {
		String sourceType = context.getBillObj().getString("sourcetype.number");
		// Returns for any of the three listed source types, so no decision is loaded or changed
		// for them.
		if (SourceTypeEnums.getValues(new String[] { SourceTypeEnums.DIRECT_PUR.getValue(),
				SourceTypeEnums.NET_PUR.getValue(), SourceTypeEnums.INTERNAL_SALE.getValue() }).contains(sourceType)) {
			return;
		}
		String selectFields = "managetype,openstatus,sourceclass,srctype";
		DynamicObject decisionObj = null;
		// The pre-decision entity is used whenever the flow config has that node, so selectFields
		// must exist on both entities.
		if (PdsFlowConfigUtils.existsSpecificNode(context.getBillObj(), PdsBizNodeEnums.PREDECISION.getValue())) {
			decisionObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(),
					"src_predecision", selectFields);
		} else {
			decisionObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(),
					"src_decision", selectFields);
		}
		if (!SrcPurListUtil.isQuickBuildPurListData(decisionObj)) {
			return;
		}
		// The open status is saved before quickBuildPurListData runs, so the stored decision is
		// already open while the list is built.
		decisionObj.set("openstatus", BidOpenStatusEnums.OPEN.getValue());
		PdsCommonUtils.saveDynamicObjects(decisionObj);
		SrcPurListUtil.quickBuildPurListData(decisionObj);
	}

}
