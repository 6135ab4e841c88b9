/*
 * Stops a bill from being unaudited while later flow nodes are still in progress. Project entities
 * whose source type is in the INPUT_PRICE group are skipped, and so are entities that
 * SrcBidCompTplUtil.isNeedAudit rejects. For the rest, an audited child node (from
 * getHandledChildrenNode) adds an error, except for the contract node in a quick flow. Otherwise
 * the current next node is queried for a submitted record. getNodeName turns a node row into the
 * business-object key used for both the metadata lookup and the query.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.src.common.enums.SrcProjectEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @Description 反审核前校验-存在已审核或已提交的后续节点时不允许反审核
 */
public class SrcBidCompTplUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String sourceType = data.getString("sourcetype.number");
            // This early skip only applies when the entity is the project itself. Other entity
            // types with the same source type still go through the checks.
            if (Objects.equals("src_project", data.getDataEntityType().getName())
                    && SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue())
                    .contains(sourceType)) {
                continue;
            }
            if (!SrcBidCompTplUtil.isNeedAudit(data)) {
                continue;
            }

            DynamicObject handledNode = SrcBidCompTplUtil.getHandledChildrenNode(data);
            if (null != handledNode) {
                String entityKey = getNodeName(handledNode);
                // 是否快捷流程
                boolean isQuickFlow = false;
                // 快捷流程的寻源方式
                if (SourceTypeEnums.getValues(
                        new String[] {SourceTypeEnums.INPUT_PRICE.getValue(),
                                SourceTypeEnums.DIRECT_PUR.getValue(),
                                SourceTypeEnums.INTERNAL_SALE.getValue(),
                                SourceTypeEnums.NET_PUR.getValue()}).contains(sourceType)) {
                    isQuickFlow = true;
                }
                // 是否校验
                boolean isValid = true;
                // 快捷流程，处理节点为合同
                if (isQuickFlow && "src_contract".equals(entityKey)) {
                    isValid = false;
                }
                if (isValid) {
                    // 获取处理节点的实体类型
                    MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                    "存在审核的‘%1$s’节点，无法反审核。",
                                    "SrcBidCompTplUnAuditValidator_0",
                                    "scm-src-opplugin", new Object[] {}), type.getDisplayName()));
                    // The next-node check for this entity is skipped; the entities after it are still checked.
                    continue;
                }
            }
            // 下一处理节点
            DynamicObject nextNode = SrcBidCompTplUtil.getCurrNextNode(data);
            if (Objects.nonNull(nextNode)) {
                String entityName = getNodeName(nextNode);
                // The query looks in the next node's entity for a record whose id equals this
                // bill's primary key and whose billstatus is the SUBMIT code.
                QFilter qFilter = new QFilter("id", "=", data.getPkValue());
                qFilter.and("billstatus", "=", SrcProjectEnum.SUBMIT.getCode());
                // 判断下一节点是否存在提交状态的单据
                boolean isExist = QueryServiceHelper.exists(entityName,
                        new QFilter[] {qFilter});
                if (isExist) {
                    MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                    "存在提交的‘%1$s’节点，无法反审核。",
                                    "SrcBidCompTplUnAuditValidator_1",
                                    "scm-src-opplugin", new Object[] {}), type.getDisplayName()));
                }
            }
        }

    }

    /**
     * 获取节点对应的业务对象标识
     */
    static String getNodeName(DynamicObject node) {
        String nodeKey;
        // Rows from a sub-entry keep their business object in subbizobject, and all other rows
        // keep it in bizobject.
        if (node.getDataEntityType() instanceof SubEntryType) {
            nodeKey = node.getString("subbizobject");
        } else {
            nodeKey = node.getString("bizobject");
        }
        return nodeKey;
    }
}
