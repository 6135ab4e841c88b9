/*
 * Creates and prepares sourcing bills around their source flow, a pds_flowconfig record.
 * createNewBillId saves a new bill tied to a flow, and it can also give the bill a number built
 * from the id that the first save produced. createEntryData turns the flow's ordered nodes into
 * the project's flow entry, judged against the project's current node. It reads srctype_id and
 * currentnode_id, so both must be set before the call, and it only fills rows in memory, leaving
 * the save to the caller. The remaining methods are small checks on a project or bill.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
 * Sourcing projects (src_project, and pre-application projects src_preproject of the same shape).
 * <p>
 * A project follows its source flow ({@code srctype}, a pds_flowconfig row whose entry {@code entrynode} lists
 * the flow's nodes in order: {@code biznode}, the node basedata with {@code number} = the entity key of the
 * node's bill and {@code name}, and {@code template}).
 */
public class SrcProjectUtil {

    /**
     * Creates and saves a new bill of that entity for the source flow (srctype = flowId, sourcetype = the
     * flow's source type, saved status) and gives its id; with withBillNo it also gets a bill number
     * (source type number, else the entity key, then "-" and the id). 0 when the flow does not exist.
     */
    public static long createNewBillId(String entityKey, String sourceTypeNumber, long flowId, boolean withBillNo) {
        DynamicObject flowObj = BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig");
        // A missing flow stops here before anything is created or saved, so callers must read 0 as
        // "no bill".
        if (flowObj == null) {
            return 0L;
        }
        DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject(entityKey);
        billObj.set("srctype", flowId);
        if (flowObj.get("sourcetype") != null) {
            billObj.set("sourcetype", flowObj.get("sourcetype"));
        }
        billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        SaveServiceHelper.save(new DynamicObject[] {billObj});
        long id = billObj.getLong("id");
        // The number embeds the id, which exists only after the first save, so a second save is
        // needed just for the number. Example: source type number " ZB " and id 1001 give billno
        // ZB-1001; a blank number with entity src_project gives src_project-1001.
        if (withBillNo) {
            String prefix = sourceTypeNumber == null || sourceTypeNumber.trim().isEmpty() ? entityKey
                    : sourceTypeNumber.trim();
            billObj.set("billno", prefix + "-" + id);
            SaveServiceHelper.save(new DynamicObject[] {billObj});
        }
        return id;
    }

    /** Sets the project's business type to the given one (e.g. its source demand's); none given: unchanged. */
    public static void setBizTypeDefaultValue(DynamicObject projectObj, DynamicObject bizType) {
        if (bizType != null) {
            projectObj.set("biztype", bizType);
        }
    }

    /**
     * Fills the project's flow entry (entrymainflow) from its source flow's nodes when it has none yet: per
     * node the biz node, its name, its bill entity (the node number) and the template; nodes before the
     * project's current node are handled/audited, the current one processing, later ones not started.
     */
    public static void createEntryData(DynamicObject projectObj) {
        DynamicObjectCollection mainRows = projectObj.getDynamicObjectCollection("entrymainflow");
        DynamicObject flowObj = BusinessDataServiceHelper.loadSingle(projectObj.getLong("srctype_id"),
                "pds_flowconfig");
        // An existing flow entry is never rebuilt or merged, so repeated calls leave it as it is;
        // a missing flow also leaves the project untouched.
        if (!mainRows.isEmpty() || flowObj == null) {
            return;
        }
        long currentNodeId = projectObj.getLong("currentnode_id");
        DynamicObjectCollection nodeRows = flowObj.getDynamicObjectCollection("entrynode");
        int currentIndex = -1;
        // With no current node set, the search is skipped; a current node that is not in the flow
        // also leaves the index at -1, so every row becomes not started with saved bill status.
        for (int i = 0; i < nodeRows.size() && currentNodeId != 0L; i++) {
            if (nodeRows.get(i).getLong("biznode_id") == currentNodeId) {
                currentIndex = i;
                break;
            }
        }
        for (int i = 0; i < nodeRows.size(); i++) {
            DynamicObject nodeRow = nodeRows.get(i);
            DynamicObject row = mainRows.addNew();
            row.set("biznode", nodeRow.getLong("biznode_id"));
            row.set("nodename", nodeRow.getString("biznode.name"));
            row.set("bizobject", nodeRow.getString("biznode.number"));
            row.set("comptemplate", nodeRow.getLong("template_id"));
            String bizStatus = SrcBizStatusEnum.NOTSTART.getVal();
            String billStatus = BillStatusEnum.SAVE.getVal();
            // Example with four nodes and the current node third (index 2): rows 0 and 1 are
            // handled with audited bill status, row 2 is processing, and row 3 is not started;
            // rows 2 and 3 keep saved bill status.
            if (i == currentIndex) {
                bizStatus = SrcBizStatusEnum.PROCESSING.getVal();
            } else if (i < currentIndex) {
                bizStatus = SrcBizStatusEnum.HANDLED.getVal();
                billStatus = BillStatusEnum.AUDIT.getVal();
            }
            row.set("flowbizstatus", bizStatus);
            row.set("flowbillstatus", billStatus);
        }
    }

    /** Whether the bill's project has finished its flow (see SrcBidCompTplUtil.isProjectEnded). */
    public static boolean isEnded(DynamicObject billObj) {
        return SrcBidCompTplUtil.isProjectEnded(billObj);
    }

    /**
     * Whether the project (or a bill carrying its source type) is a quick purchase: its source type is one
     * of the quick flows (input price, direct purchase, internal sale, net purchase). No project: false.
     */
    public static boolean isQuickPur(DynamicObject projectObj) {
        if (projectObj == null) {
            return false;
        }
        // The source type's number is compared against the values of the four quick source types;
        // any other number, including an unset source type, gives false.
        return SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue(), SourceTypeEnums.DIRECT_PUR.getValue(),
                SourceTypeEnums.INTERNAL_SALE.getValue(), SourceTypeEnums.NET_PUR.getValue())
                .contains(projectObj.getString("sourcetype.number"));
    }
}
