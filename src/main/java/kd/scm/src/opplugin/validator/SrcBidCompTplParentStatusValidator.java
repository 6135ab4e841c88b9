/*
 * Refuses to audit a bill while the flow step just before its node is unhandled. The bill's node
 * is found with SrcBidCompTplAuditValidator.getBillNode and mapped to its index in entrymainflow,
 * using the owning main row for a sub node. The main row before it is then checked: first its own
 * status, then its sub rows flagged subisaudit. The first unhandled one is named in the error.
 * Only the immediately preceding main row is examined, so rows further back are never looked at.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @Description 审核前校验-上级（前一）节点未处理时不允许审核
 */
public class SrcBidCompTplParentStatusValidator extends AbstractValidator {

    /**
     * A bill that does not need audit is skipped, and so is a bill that no flow row names. A node in
     * main-flow row i (the main row itself or one of its sub nodes) has as parent main-flow row i-1
     * and that row's sub nodes that need audit; each of them must be handled.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (!SrcBidCompTplUtil.isNeedAudit(data)) {
                continue;
            }
            DynamicObjectCollection mainRows = data.getDynamicObjectCollection("entrymainflow");
            // The index is -1 both when no node is found and when the node's main row is not in
            // mainRows; either way the bill passes.
            int rowIndex = getBillNodeRowIndex(data, mainRows);
            // 第一个节点（项目本身）没有上级节点
            if (rowIndex <= 0) {
                continue;
            }
            // For example, if the bill's node sits in main row 2 or in one of its sub rows, then
            // row 1 and its audited sub rows are checked, and row 0 is not.
            DynamicObject unHandledNode = getUnHandledNode(mainRows.get(rowIndex - 1));
            if (null != unHandledNode) {
                MainEntityType type = MetadataServiceHelper.getDataEntityType(SrcBidCompTplUnAuditValidator.getNodeName(unHandledNode));
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString(
                                "上级‘%1$s’节点未处理，无法审核。",
                                "SrcBidCompTplParentStatusValidator_0",
                                "scm-src-opplugin", new Object[] {}), type.getDisplayName()));
            }
        }
    }

    /**
     * 单据对应节点（先按业务对象，再按扩展对象）所在的主流程行号，找不到时为-1
     */
    private int getBillNodeRowIndex(DynamicObject data, DynamicObjectCollection mainRows) {
        DynamicObject node = SrcBidCompTplAuditValidator.getBillNode(data);
        if (null == node) {
            return -1;
        }
        // 子节点取其所属的主流程行
        DynamicObject mainRow = node.getDataEntityType() instanceof SubEntryType ? (DynamicObject) node.getParent() : node;
        return mainRows.indexOf(mainRow);
    }

    /**
     * 上级主流程行或其需审核的子节点中未处理的一个，全部已处理时为null
     */
    private DynamicObject getUnHandledNode(DynamicObject parentRow) {
        String handled = SrcBizStatusEnum.HANDLED.getVal();
        // The main row is tested before its sub rows, so when both are unhandled the error names
        // the main row's node.
        if (!handled.equals(parentRow.getString("flowbizstatus"))) {
            return parentRow;
        }
        for (DynamicObject subRow : parentRow.getDynamicObjectCollection("entrysubflow")) {
            // Sub rows with subisaudit false are ignored whatever their status. The rest are
            // checked in collection order, and the first unhandled one is returned.
            if (subRow.getBoolean("subisaudit") && !handled.equals(subRow.getString("subflowbizstatus"))) {
                return subRow;
            }
        }
        return null;
    }
}
