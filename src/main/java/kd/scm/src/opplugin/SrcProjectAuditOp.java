/*
 * After a sourcing project is audited, marks it handled, copies its creator fields into the
 * project creator fields and initializes its flow statuses in two passes. The first pass walks
 * every main flow row and its sub rows and writes a status entry into each extension bill they
 * name. haveCreatedMap stops one bill from being written twice per project. updateBizEntryStatus
 * then sets the statuses on flow rows 0 and 1 and saves all entities together. parentHasChildren
 * is set when row 0 has sub rows still awaiting audit; both passes share it and setNodeStatus
 * reads it.
 */
package kd.scm.src.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * <p/>
 *   项目管理审核后的处理 ：初始化项目当前节点，
 */
public class SrcProjectAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Extension entity names already written for the current entity; only key presence is checked.
     * Names routed to special handling are never added, so each row that names one is handled
     * again.
     */
    private Map<String, String> haveCreatedMap = new HashMap<String, String>(8);
    /**
     * Set when main row 0 has a sub row with subisaudit set and a status other than handled;
     * setNodeStatus then gives index-1 nodes not started instead of processing.
     */
    private boolean parentHasChildren = false;
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("bizstatus");
        fields.add("source");
        fields.add("srctype");
        fields.add("ispackage");
        fields.add("creator");
        fields.add("createtime");
        fields.add("projectcreator");
        fields.add("projectcreatetime");
        fields.add("currentnode");
        fields.add("entrymainflow.biznode");
        fields.add("entrymainflow.bizobject");
        fields.add("entrymainflow.comptemplate");
        fields.add("entrymainflow.extobject");
        fields.add("entrymainflow.isflowchart");
        fields.add("entrymainflow.flowbillstatus");
        fields.add("entrymainflow.flowbizstatus");
        fields.add("entrysubflow.subbiznode");
        fields.add("entrysubflow.subextobject");
        fields.add("entrysubflow.subcomptemplate");
        fields.add("entrysubflow.subisflowchart");
        fields.add("entrysubflow.subisaudit");
        fields.add("entrysubflow.subflowbillstatus");
        fields.add("entrysubflow.subflowbizstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        for (DynamicObject obj : objs) {
            // Projects whose flow has the pre-project node skip this pass, yet
            // updateBizEntryStatus below still runs over the whole array.
            if ("src_project".equals(obj.getDataEntityType().getName())){
                if (PdsFlowConfigUtils.existsSpecificNode(obj, PdsBizNodeEnums.PREPROJECT.getValue())){
                    continue;
                }
            }
            obj.set("bizstatus", SrcBizStatusEnum.HANDLED.getVal());
            obj.set("projectcreator", obj.get("creator"));
            obj.set("projectcreatetime", obj.get("createtime"));
            DynamicObjectCollection entryNodeCols = obj.getDynamicObjectCollection("entrymainflow");
            // Reset for each entity, otherwise an extension bill written for one project would be
            // skipped for the next.
            haveCreatedMap.clear();
            parentHasChildren = false;

            int isNeedAuditSize = 0;
            int entryNodeSize = entryNodeCols.size();
            for (int i = 0; i < entryNodeSize; i++) {
                DynamicObject entryNodeCol = entryNodeCols.get(i);
                DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");

                int subEntrySize = subEntryCols.size();
                // Ends as the row's pending sub row count: for example, three sub rows, one
                // without subisaudit and one already handled, leave 1.
                isNeedAuditSize = subEntrySize;

                for (int j = 0; j < subEntrySize; j++) {
                    DynamicObject subEntryCol = subEntryCols.get(j);
                    boolean isAudit = subEntryCol.getBoolean("subisaudit");
                    String bizStatus = subEntryCol.getString("subflowbizstatus");

                    if (!isAudit || SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {
                        isNeedAuditSize--;
                    }
                    // Called before the flag below is updated, so while row 0 is walked
                    // parentHasChildren is still false; for later rows it reflects row 0.
                    createOrUpdateExtObjEntry(obj, subEntryCol, i);
                }
                // the first main node is the project itself; only later nodes get an extension object
                if (i != 0) {
                    createOrUpdateExtObjEntry(obj, entryNodeCol, i);
                } else if (isNeedAuditSize > 0) {
                    parentHasChildren = true;
                }
            }
        }
        updateBizEntryStatus(objs);
    }

    /**
     * Loads the extension bill named by the node's (sub)extobject field, using the project's
     * primary key, and writes status and template into its first entryentity row, adding a row if
     * none exist. It then saves the bill. Returns null without saving when the name is blank, was
     * already written for this project, or is in the special-handling map, which passes the node
     * to SrcBidCompTplUtil instead.
     */
    private DynamicObject createOrUpdateExtObjEntry(DynamicObject obj, DynamicObject node,
                                                    int rowIndex) {
        String prefix = "";
        boolean isSubEntry = false;
        if (node.getDataEntityType() instanceof SubEntryType) {
            isSubEntry = true;
            prefix = "sub";
        }
        String extObj = node.getString(prefix + "extobject");
        if (null == extObj || extObj.trim().length() == 0) {
            return null;
        }
        if (null != haveCreatedMap.get(extObj)) {
            return null;
        }
        Map<String, String> specialHandleExtObjMap = getSpecialHandleExtObjs();
        if (null != specialHandleExtObjMap.get(extObj)) {
            SrcBidCompTplUtil.handleSpecialExtObjs(obj, node);
            return null;
        }
        haveCreatedMap.putIfAbsent(extObj, extObj);
        DynamicObject extObjDy = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), extObj);
        DynamicObjectCollection entryCols = extObjDy.getDynamicObjectCollection("entryentity");
        DynamicObject entry = null;
        if (entryCols.size() == 0) {
            entry = entryCols.addNew();
        }
        entry = entryCols.get(0);
        // A row whose id is 0 takes the project's primary key as its id.
        if ((Long) entry.getPkValue() == 0) {
            entry.set("id", obj.getPkValue());
        }
        // Sub nodes always pass index 1, so their entry becomes processing, or not started when
        // parentHasChildren is set; main nodes pass their row index, and rows past 1 become not
        // started.
        if (isSubEntry){
            setNodeStatus(entry, false, 1);
        }else {
            setNodeStatus(entry, false, rowIndex);
        }

        DynamicObject template = node.getDynamicObject(prefix + "comptemplate");
        // Creator and creation time are stamped only when a template is set.
        if (null != template) {
            entry.set("template", template.getPkValue());
            entry.set("creator", RequestContext.get().getCurrUserId());
            entry.set("createtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(new DynamicObject[] {extObjDy});
        return extObjDy;
    }

    protected Map<String, String> getSpecialHandleExtObjs() {
        return SrcBidCompTplUtil.getSpecialHandleExtObjs();
    }

    private void updateBizEntryStatus(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            parentHasChildren = false;
            DynamicObjectCollection entryNodeCols = obj.getDynamicObjectCollection("entrymainflow");
            int entryNodeSize = entryNodeCols.size();
            // Not reset per row, but only read while i is 0, when it holds just row 0's pending
            // count.
            int isNeedAuditSize = 0;
            for (int i = 0; i < entryNodeSize; i++) {
                DynamicObject entryNodeCol = entryNodeCols.get(i);
                DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");

                int subEntrySize = subEntryCols.size();
                for (int j = 0; j < subEntrySize; j++) {
                    DynamicObject subEntryCol = subEntryCols.get(j);
                    boolean isAudit = subEntryCol.getBoolean("subisaudit");
                    String bizStatus = subEntryCol.getString("subflowbizstatus");
                    if (isAudit && !SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {
                        isNeedAuditSize++;
                    }
                }

                // Example: row 0 with one sub row that needs audit and is not handled gives 1, so
                // row 1 and its sub rows become not started instead of processing.
                if (isNeedAuditSize > 0 && i == 0) {
                    parentHasChildren = true;
                }

                // Sub rows get their main row's index, so row 0's sub rows become processing while
                // row 0 itself becomes handled and audited.
                for (int j = 0; j < subEntrySize; j++) {
                    DynamicObject subEntryCol = subEntryCols.get(j);
                    setNodeStatus(subEntryCol, true, i);
                }
                setNodeStatus(entryNodeCol, true, i);
                // only the first two main nodes are initialized
                if (i == 1) {
                    break;
                }
            }
            SrcBidCompTplUtil.updateCurrentNode(obj);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * Flow rows use the flowbizstatus and flowbillstatus keys, with the sub prefix on sub rows;
     * extension entries use bizstatus and billstatus. A status already handled or audited is kept.
     * Otherwise index 0 gives handled and audited on a main row and processing on a sub row. Index
     * 1 gives processing while parentHasChildren is false, and every other case gives not started.
     * All cases but the first set the bill status to saved.
     */
    private void setNodeStatus(DynamicObject entryNodeCol, boolean isFlowEntry, int rowIndex) {
        String prefix = "";
        boolean isSubEntry = false;
        if (entryNodeCol.getDataEntityType() instanceof SubEntryType) {
            isSubEntry = true;
            prefix = "sub";
        }
        String bizStatusKey = null;
        String billStatusKey = null;
        if (isFlowEntry){
            bizStatusKey = prefix + "flowbizstatus";
            billStatusKey = prefix + "flowbillstatus";
        }else {
            bizStatusKey = "bizstatus";
            billStatusKey = "billstatus";
        }
        String bizStatusVal = entryNodeCol.getString(bizStatusKey);
        String billStatusVal = entryNodeCol.getString(billStatusKey);
        if (SrcBizStatusEnum.HANDLED.getVal().equals(bizStatusVal) || BillStatusEnum.AUDIT.getVal().equals(billStatusVal)) {
            // already handled or audited: keep the current status
        } else {
            if (rowIndex == 0) {
                if (isSubEntry){
                    entryNodeCol.set(bizStatusKey, SrcBizStatusEnum.PROCESSING.getVal());
                    entryNodeCol.set(billStatusKey, BillStatusEnum.SAVE.getVal());
                }else {
                    entryNodeCol.set(bizStatusKey, SrcBizStatusEnum.HANDLED.getVal());
                    entryNodeCol.set(billStatusKey, BillStatusEnum.AUDIT.getVal());
                }
            } else if (rowIndex == 1 && !parentHasChildren) {
                entryNodeCol.set(bizStatusKey, SrcBizStatusEnum.PROCESSING.getVal());
                entryNodeCol.set(billStatusKey, BillStatusEnum.SAVE.getVal());
            } else {
                entryNodeCol.set(bizStatusKey, SrcBizStatusEnum.NOTSTART.getVal());
                entryNodeCol.set(billStatusKey, BillStatusEnum.SAVE.getVal());
            }
        }
    }

}
