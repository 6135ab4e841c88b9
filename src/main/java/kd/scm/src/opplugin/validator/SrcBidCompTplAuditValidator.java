/*
 * Blocks the audit of a bill whose flow node is not the current one. Each bill accepted by
 * SrcBidCompTplUtil.isNeedAudit is looked up with getBillNode. The status field is then read with
 * or without the sub prefix, depending on whether the row is a sub entry. A not-started or handled
 * status adds an error naming the node's entity. getBillNode is package-visible because
 * SrcBidCompTplParentStatusValidator uses it to place the node in the main flow.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @Description 审核前校验-单据对应的流程节点必须是当前进行中的节点
 */
public class SrcBidCompTplAuditValidator extends AbstractValidator {

    /**
     * A bill that does not need audit is skipped, and so is a bill that no flow row names. Otherwise
     * the flow row of the bill (main or sub node whose business or extension object is this bill's
     * entity) must be the current one: a node not started yet or already handled blocks the audit.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (!SrcBidCompTplUtil.isNeedAudit(data)) {
                continue;
            }
            DynamicObject node = getBillNode(data);
            if (null == node) {
                continue;
            }
            // Main-flow rows keep their status in flowbizstatus and sub-flow rows in
            // subflowbizstatus, and the prefix picks between them. Any other status, including an
            // empty one, passes.
            String prefix = node.getDataEntityType() instanceof SubEntryType ? "sub" : "";
            String bizStatus = node.getString(prefix + "flowbizstatus");
            // 未开始（流程尚未到达）或已处理（流程已经过）的节点不是当前节点
            if (SrcBizStatusEnum.NOTSTART.getVal().equals(bizStatus)
                    || SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {
                // The message shows the display name of the entity that
                // SrcBidCompTplUnAuditValidator.getNodeName gives for the node.
                MainEntityType type = MetadataServiceHelper.getDataEntityType(SrcBidCompTplUnAuditValidator.getNodeName(node));
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString(
                                "‘%1$s’节点不是当前处理节点，无法审核。",
                                "SrcBidCompTplAuditValidator_0",
                                "scm-src-opplugin", new Object[] {}), type.getDisplayName()));
            }
        }
    }

    /**
     * 获取单据对应的流程节点：先按业务对象，再按扩展对象
     */
    static DynamicObject getBillNode(DynamicObject data) {
        String entityKey = data.getDataEntityType().getName();
        // A match on this first pass wins. The second pass runs only when none matched, and null
        // from both passes means the bill has no flow row, which validate lets through.
        DynamicObject node = SrcBidCompTplUtil.getCurrNode(data, entityKey, false);
        if (null == node) {
            node = SrcBidCompTplUtil.getCurrNode(data, entityKey, true);
        }
        return node;
    }
}
