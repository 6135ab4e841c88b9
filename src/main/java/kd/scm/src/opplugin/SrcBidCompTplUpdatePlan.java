/*
 * Copies flow progress from an audited node bill back onto its sourcing project. process hands the
 * bill from the extension context to updatePlan, which pairs main-flow rows and then sub-flow rows
 * by business node through findNode, copies their status fields and the current node, and saves
 * the project.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * <p>流程节点单据审核后更新寻源计划：把节点单据上的流程进度（主/子流程节点状态、当前节点）写回寻源项目
 *
 */
public class SrcBidCompTplUpdatePlan implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    private static final String PROJECT_ENTITY = "src_project";

    @Override
    public void process(ExtPluginContext context) {
        // The bill is taken from the context as given; updatePlan reloads the project itself.
        updatePlan(context.getBillObj());
    }

    /**
     * The sourcing plan is the project's flow (entrymainflow with its entrysubflow rows). A node
     * bill shares the project's id, so the project is loaded by the bill's pk, and each flow row of
     * the project takes the statuses of the bill's row for the same business node. A src_project
     * bill is its own plan and is left alone, as is a bill without a project.
     */
    protected void updatePlan(DynamicObject billObj) {
        if (null == billObj || PROJECT_ENTITY.equals(billObj.getDataEntityType().getName())) {
            return;
        }
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), PROJECT_ENTITY);
        if (null == projectObj) {
            return;
        }
        // Only project rows whose node appears on the bill are updated, and rows with no match
        // keep their old statuses.
        DynamicObjectCollection billMainRows = billObj.getDynamicObjectCollection("entrymainflow");
        for (DynamicObject planMainRow : projectObj.getDynamicObjectCollection("entrymainflow")) {
            DynamicObject billMainRow = findNode(billMainRows, "biznode", planMainRow.getString("biznode"));
            if (null == billMainRow) {
                continue;
            }
            planMainRow.set("flowbizstatus", billMainRow.get("flowbizstatus"));
            planMainRow.set("flowbillstatus", billMainRow.get("flowbillstatus"));
            DynamicObjectCollection billSubRows = billMainRow.getDynamicObjectCollection("entrysubflow");
            for (DynamicObject planSubRow : planMainRow.getDynamicObjectCollection("entrysubflow")) {
                DynamicObject billSubRow = findNode(billSubRows, "subbiznode", planSubRow.getString("subbiznode"));
                if (null == billSubRow) {
                    continue;
                }
                planSubRow.set("subflowbizstatus", billSubRow.get("subflowbizstatus"));
                planSubRow.set("subflowbillstatus", billSubRow.get("subflowbillstatus"));
            }
        }
        // The current node is copied and the project saved even when no flow row matched, so a
        // bill with empty flows still clears or moves the project's current node.
        projectObj.set("currentnode", billObj.get("currentnode"));
        projectObj.set("currentnodename", billObj.get("currentnodename"));
        SaveServiceHelper.save(new DynamicObject[] {projectObj});
    }

    /**
     * 按业务节点查找流程行
     */
    private DynamicObject findNode(DynamicObjectCollection rows, String nodeKey, String nodeValue) {
        // An empty node value never matches, so rows without a node are not paired even when both
        // sides lack one.
        if (nodeValue.isEmpty()) {
            return null;
        }
        for (DynamicObject row : rows) {
            // With duplicate node values the first row in collection order wins.
            if (row.getString(nodeKey).equals(nodeValue)) {
                return row;
            }
        }
        return null;
    }
}
