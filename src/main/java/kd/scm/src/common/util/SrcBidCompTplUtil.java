/*
 * Reads and moves the flow kept on a project and its node bills. getBillNode finds a bill's flow
 * row by entity key: the bill object first, then the extension object, then row 0 for the project.
 * The update methods then change row statuses in memory. updateCurrFlowEntryNode sets the bill's
 * own node from the operation, updateNextNode starts the following main node, and
 * updateCurrentNode refreshes the header. None of these saves, so the caller runs them in that
 * order and saves. The extension helpers instead create and save their own bills, and the list
 * filters pick projects by flow content or by a flow parameter.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.enums.SrcProjectEnum;

/**
 * The flow of a sourcing project (its business nodes) and the node bills that follow it.
 * <p>
 * Layout (as the operation plug-ins read it): the project (src_project) and every node bill sharing its id
 * (the extension objects of the project) carry the header fields {@code currentnode} (the current business
 * node) and {@code currentnodename}, and the flow entries:
 * <ul>
 * <li>{@code entrymainflow}, one row per main node in flow order (row 0 is the project itself):
 * {@code biznode}, {@code nodename}, {@code bizobject} (entity key of the node's bill), {@code extobject}
 * (entity key of its extension bill), {@code comptemplate}, {@code flowbillstatus}, {@code flowbizstatus};</li>
 * <li>{@code entrysubflow} under a main row, the sub nodes that run beside it: the same fields with the
 * prefix "sub", plus {@code subisaudit} (whether the sub node must be audited before the flow moves on).</li>
 * </ul>
 * The node of a bill is the flow row whose bill or extension object is the bill's entity (for src_project
 * without such a row: row 0). A main node i+1 starts when main node i is handled and none of its sub nodes
 * that need audit is still unhandled; its sub nodes start with it.
 */
public class SrcBidCompTplUtil {

    /**
     * Entity key of the project, used to recognise the project bill and to load the project by a
     * node bill's id.
     */
    private static final String PROJECT = "src_project";
    private static final String MAIN_FLOW = "entrymainflow";
    private static final String SUB_FLOW = "entrysubflow";

    /**
     * Extension objects that are not a one-row extension of the project (id = project id) but bills of
     * their own, linked to the project by the field named as the value.
     */
    public static Map<String, String> getSpecialHandleExtObjs() {
        // Only src_purlistcomptpl is special; its bill points to the project through parentid
        // instead of sharing the project's id. A new map is built on each call, so changing a
        // returned map does not affect later calls.
        Map<String, String> map = new HashMap<>(2);
        map.put("src_purlistcomptpl", "parentid");
        return map;
    }

    /**
     * Creates or updates the extension bill the node names for the project: its first entry row (id =
     * project id) gets the node's status for the row index, and the node's comparison template with the
     * current user and time. Special extension objects go to handleSpecialExtObjs. Returns the saved
     * extension bill, or null when the node names none or a special one.
     */
    public static DynamicObject createOrUpdateExtObjEntry(DynamicObject projectObj, DynamicObject node,
            int rowIndex) {
        // Sub rows hold the same fields with the "sub" prefix, e.g. subextobject instead of
        // extobject.
        String prefix = prefix(node);
        String extObj = node.getString(prefix + "extobject");
        // A node that names no extension object gets nothing created.
        if (extObj.trim().isEmpty()) {
            return null;
        }
        // Special objects are routed to handleSpecialExtObjs, which saves its own bill; this
        // method still returns null for them.
        if (getSpecialHandleExtObjs().containsKey(extObj)) {
            handleSpecialExtObjs(projectObj, node);
            return null;
        }
        // A regular extension bill shares the project's primary key, so it is loaded by that key.
        DynamicObject extObjDy = BusinessDataServiceHelper.loadSingle(projectObj.getPkValue(), extObj);
        if (extObjDy == null) {
            extObjDy = BusinessDataServiceHelper.newDynamicObject(extObj);
            // A new bill takes the project's id, so the next call finds and updates it instead of
            // creating another.
            extObjDy.set("id", projectObj.getPkValue());
        }
        DynamicObjectCollection entryCols = extObjDy.getDynamicObjectCollection("entryentity");
        // Only the first entry row is used; further rows are never touched.
        DynamicObject entry = entryCols.isEmpty() ? entryCols.addNew() : entryCols.get(0);
        // A new row gets the project's id, while an existing row keeps its id.
        if (isBlankId(entry.getPkValue())) {
            entry.set("id", projectObj.getPkValue());
        }
        // The status comes from the row index and is left alone once the row is handled or audited
        // (see setExtStatus).
        setExtStatus(projectObj, entry, isSub(node), rowIndex);
        DynamicObject template = node.getDynamicObject(prefix + "comptemplate");
        // Without a template, the creator and creation time are not written either.
        if (template != null) {
            entry.set("template", template.getPkValue());
            entry.set("creator", RequestContext.get().getCurrUserId());
            entry.set("createtime", TimeServiceHelper.now());
        }
        // Saved at once, separately from whatever the caller saves for the project.
        SaveServiceHelper.save(new DynamicObject[] {extObjDy});
        return extObjDy;
    }

    /**
     * Creates or updates the bill of a special extension object: the bill of that entity linked to the
     * project (link field = project id) gets the node's template, the project's entity as parent, and a
     * saved status, which follows the node's flow status once the flow has one.
     */
    public static void handleSpecialExtObjs(DynamicObject projectObj, DynamicObject node) {
        String prefix = prefix(node);
        String extObj = node.getString(prefix + "extobject");
        // An entity that is not in the special map does nothing.
        String linkField = getSpecialHandleExtObjs().get(extObj);
        if (linkField == null) {
            return;
        }
        // The link field holds the project id as text, both in the filter and when set on a new
        // bill.
        String projectId = String.valueOf(projectObj.getPkValue());
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(extObj, "id",
                new QFilter(linkField, "=", projectId).toArray());
        // Creator, creation time and the entity keys are written only when the bill is first
        // created.
        if (billObj == null) {
            billObj = BusinessDataServiceHelper.newDynamicObject(extObj);
            billObj.set(linkField, projectId);
            // pentitykey records the entity of the bill this was called with, e.g. src_project.
            billObj.set("pentitykey", projectObj.getDataEntityType().getName());
            billObj.set("entitykey", extObj);
            billObj.set("creator", RequestContext.get().getCurrUserId());
            billObj.set("createtime", TimeServiceHelper.now());
        }
        DynamicObject template = node.getDynamicObject(prefix + "comptemplate");
        if (template != null) {
            billObj.set("template", template.getPkValue());
        }
        String bizStatus = node.getString(prefix + "flowbizstatus");
        // The bill follows the node's flow status. A node whose flow status is still empty, e.g.
        // one the flow has not reached, gives "A" (not started).
        billObj.set("bizstatus", bizStatus.isEmpty() ? SrcBizStatusEnum.NOTSTART.getVal() : bizStatus);
        if (billObj.getString("billstatus").isEmpty()) {
            billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        }
        SaveServiceHelper.save(new DynamicObject[] {billObj});
    }

    /** Whether the bill is an extension of a sourcing project: another entity sharing a stored project's id. */
    public static boolean isExtObj(DynamicObject billObj) {
        // The project itself and bills without a usable id (null, "0" or blank) are never
        // extensions; for any other bill a single load by id decides.
        if (PROJECT.equals(billObj.getDataEntityType().getName()) || isBlankId(billObj.getPkValue())) {
            return false;
        }
        return BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), PROJECT) != null;
    }

    /** Whether the bill's node must be audited: main nodes always, sub nodes when subisaudit is set. */
    public static boolean isNeedAudit(DynamicObject billObj) {
        DynamicObject node = getBillNode(billObj);
        if (node == null) {
            return false;
        }
        // Example: a sub node with subisaudit off gives false, while any main node gives true.
        return !isSub(node) || node.getBoolean("subisaudit");
    }

    /**
     * The flow row of the bill (or project) whose bill entity (or, with isExtObj, extension entity) is
     * entityKey: main rows first, each followed by its sub rows. Null when the flow has none.
     */
    public static DynamicObject getCurrNode(DynamicObject billObj, String entityKey, boolean isExtObj) {
        // The isExtObj flag picks which column is compared: the extension entity or the node's own
        // bill entity.
        String field = isExtObj ? "extobject" : "bizobject";
        // Rows are scanned as each main row followed by its sub rows, and the first match wins; a
        // main row and its sub both naming the entity return the main row.
        for (DynamicObject node : allNodes(billObj)) {
            if (entityKey.equals(node.getString(prefix(node) + field))) {
                return node;
            }
        }
        return null;
    }

    /** Whether the flow of the project has a node whose bill or extension object is entityKey. */
    public static boolean hasNode(DynamicObject projectObj, String entityKey) {
        // Two scans, one over the bill-object column and one over the extension column.
        return getCurrNode(projectObj, entityKey, false) != null || getCurrNode(projectObj, entityKey, true) != null;
    }

    /** The main node after the bill's node (after its main node, for a sub node); null at the end. */
    public static DynamicObject getCurrNextNode(DynamicObject billObj) {
        DynamicObject node = getBillNode(billObj);
        if (node == null) {
            return null;
        }
        DynamicObjectCollection mainRows = mainRows(billObj);
        // A sub node resolves to its main row's index, so the sub of main row 1 gives main row 2;
        // an unknown row or the last row gives null.
        int index = mainRows.indexOf(mainRow(node));
        return index >= 0 && index + 1 < mainRows.size() ? mainRows.get(index + 1) : null;
    }

    /**
     * A node after the bill's node that is already handled (or audited): for a main node its sub nodes and
     * all later nodes, for a sub node the later main nodes and theirs. Null when there is none.
     */
    public static DynamicObject getHandledChildrenNode(DynamicObject billObj) {
        DynamicObject node = getBillNode(billObj);
        if (node == null) {
            return null;
        }
        DynamicObjectCollection mainRows = mainRows(billObj);
        int index = mainRows.indexOf(mainRow(node));
        List<DynamicObject> children = new ArrayList<>();
        // A main node also checks its own sub nodes, while a sub node skips its siblings and looks
        // only at later main rows and their subs.
        if (!isSub(node)) {
            children.addAll(node.getDynamicObjectCollection(SUB_FLOW));
        }
        for (int i = index + 1; i < mainRows.size(); i++) {
            children.add(mainRows.get(i));
            children.addAll(mainRows.get(i).getDynamicObjectCollection(SUB_FLOW));
        }
        // The first handled or audited row in flow order is returned.
        for (DynamicObject child : children) {
            if (isHandled(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Sets the flow status of the bill's node after the operation: audit -> handled/audited, submit ->
     * processing/submitted, unaudit, unsubmit or save -> processing/saved. Other operations change nothing.
     */
    public static void updateCurrFlowEntryNode(DynamicObject billObj, String operationKey) {
        DynamicObject node = getBillNode(billObj);
        if (node == null) {
            return;
        }
        String bizStatus;
        String billStatus;
        // Example: "submit" gives business status "B" with SrcProjectEnum's submit code, and
        // "unaudit" gives "B" with the saved status.
        switch (operationKey) {
            case "audit":
                bizStatus = SrcBizStatusEnum.HANDLED.getVal();
                billStatus = BillStatusEnum.AUDIT.getVal();
                break;
            case "submit":
                bizStatus = SrcBizStatusEnum.PROCESSING.getVal();
                billStatus = SrcProjectEnum.SUBMIT.getCode();
                break;
            case "unaudit":
            case "unsubmit":
            case "save":
                bizStatus = SrcBizStatusEnum.PROCESSING.getVal();
                billStatus = BillStatusEnum.SAVE.getVal();
                break;
            // Any other operation key leaves the node unchanged.
            default:
                return;
        }
        String prefix = prefix(node);
        // Only the flow row in memory changes; the caller saves the bill.
        node.set(prefix + "flowbizstatus", bizStatus);
        node.set(prefix + "flowbillstatus", billStatus);
    }

    /**
     * Moves the flow on from the bill's node: when its main node is handled and none of that node's sub
     * nodes that need audit is pending, the next main node and its sub nodes get bizStatus (rows already
     * handled keep theirs; a row without bill status gets saved).
     */
    public static void updateNextNode(DynamicObject billObj, String bizStatus) {
        DynamicObject node = getBillNode(billObj);
        if (node == null) {
            return;
        }
        // For a sub node, the check and the move both use its main row.
        DynamicObject mainRow = mainRow(node);
        // Example: main row 1 is handled but its sub with subisaudit is still processing, so
        // nothing moves. After that sub is audited and updateCurrFlowEntryNode marks it handled,
        // calling again starts row 2.
        if (!SrcBizStatusEnum.HANDLED.getVal().equals(mainRow.getString("flowbizstatus"))
                || hasPendingSubAudit(mainRow)) {
            return;
        }
        DynamicObjectCollection mainRows = mainRows(billObj);
        int index = mainRows.indexOf(mainRow);
        // On the last main row, or a row that is not found, there is nothing to start.
        if (index < 0 || index + 1 >= mainRows.size()) {
            return;
        }
        DynamicObject next = mainRows.get(index + 1);
        // The next main row and every one of its sub rows get the status, whatever their own
        // subisaudit says.
        startNode(next, bizStatus);
        for (DynamicObject sub : next.getDynamicObjectCollection(SUB_FLOW)) {
            startNode(sub, bizStatus);
        }
    }

    /**
     * Sets currentnode/currentnodename from the flow statuses: the first main node in process, else the
     * first sub node in process, else (flow finished) the last handled main node. No such node: unchanged.
     */
    public static void updateCurrentNode(DynamicObject billObj) {
        DynamicObjectCollection mainRows = mainRows(billObj);
        String processing = SrcBizStatusEnum.PROCESSING.getVal();
        DynamicObject current = null;
        // First pass: the earliest main row that is in process.
        for (DynamicObject row : mainRows) {
            if (processing.equals(row.getString("flowbizstatus"))) {
                current = row;
                break;
            }
        }
        if (current == null) {
            for (DynamicObject row : mainRows) {
                for (DynamicObject sub : row.getDynamicObjectCollection(SUB_FLOW)) {
                    // The null check keeps the first sub row in process across all main rows,
                    // since the loops do not break.
                    if (current == null && processing.equals(sub.getString("subflowbizstatus"))) {
                        current = sub;
                    }
                }
            }
        }
        if (current == null) {
            // There is no break, so the last handled main row wins, e.g. rows 0 to 2 all handled
            // gives row 2.
            for (DynamicObject row : mainRows) {
                if (SrcBizStatusEnum.HANDLED.getVal().equals(row.getString("flowbizstatus"))) {
                    current = row;
                }
            }
        }
        // A flow with nothing in process or handled, e.g. all rows not started, leaves the header
        // as it was.
        if (current == null) {
            return;
        }
        String prefix = prefix(current);
        // The node's biznode reference is copied, reading the sub-prefixed field for a sub row.
        billObj.set("currentnode", current.get(prefix + "biznode"));
        String name = current.getString(prefix + "nodename");
        // An empty node name falls back to the name of the biznode.
        if (name.isEmpty()) {
            name = current.getString(prefix + "biznode.name");
        }
        billObj.set("currentnodename", name);
    }

    /**
     * Whether the project of the bill (the bill itself when it carries the flow, else the stored project
     * with its id) has finished its flow: every main node handled, and every sub node that needs audit too.
     */
    public static boolean isProjectEnded(DynamicObject billObj) {
        DynamicObject flowObj = billObj;
        // A node bill without flow rows is judged by the stored project with the same id.
        if (mainRows(billObj).isEmpty()) {
            flowObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), PROJECT);
            if (flowObj == null) {
                return false;
            }
        }
        DynamicObjectCollection mainRows = mainRows(flowObj);
        // A flow with no main rows never counts as ended.
        if (mainRows.isEmpty()) {
            return false;
        }
        for (DynamicObject row : mainRows) {
            // Example: all main rows handled but one sub with subisaudit still processing gives
            // false.
            if (!SrcBizStatusEnum.HANDLED.getVal().equals(row.getString("flowbizstatus")) || hasPendingSubAudit(row)) {
                return false;
            }
        }
        return true;
    }

    /** The projects whose source flow (srctype, pds_flowconfig) has the parameter isautopublish on. */
    public static DynamicObject[] getAutoPublishObjs(DynamicObject[] projectObjs) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject projectObj : projectObjs) {
            long flowId = projectObj.getLong("srctype_id");
            // The flow config parameter defaults to false when unset and is read for the project's
            // id.
            Object value = ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId, "isautopublish",
                    Boolean.FALSE, projectObj.getLong("id"));
            // A project without a source flow (id 0) is left out whatever the parameter returns.
            if (flowId != 0L && ExtParameterUtils.convertToBoolen(value)) {
                result.add(projectObj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Projects whose flow has the commercial (quote) node src_compare but not the technical node src_bidassess. */
    public static DynamicObject[] getOnlyCreateQuoObjs(DynamicObject[] projectObjs) {
        return byNodes(projectObjs, true, false);
    }

    /** Projects whose flow has the technical (tender) node src_bidassess but not the quote node src_compare. */
    public static DynamicObject[] getOnlyCreateTenderObjs(DynamicObject[] projectObjs) {
        return byNodes(projectObjs, false, true);
    }

    /** Projects whose flow has both the quote node src_compare and the tender node src_bidassess. */
    public static DynamicObject[] getAllCreateObjs(DynamicObject[] projectObjs) {
        return byNodes(projectObjs, true, true);
    }

    private static DynamicObject[] byNodes(DynamicObject[] projectObjs, boolean quote, boolean tender) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject projectObj : projectObjs) {
            // Both flags must match exactly: a flow that has src_compare but not src_bidassess
            // passes only for quote = true and tender = false.
            if (hasNode(projectObj, "src_compare") == quote && hasNode(projectObj, "src_bidassess") == tender) {
                result.add(projectObj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The flow row of the bill: the row naming its entity, else row 0 for the project itself. */
    private static DynamicObject getBillNode(DynamicObject billObj) {
        String entity = billObj.getDataEntityType().getName();
        DynamicObject node = getCurrNode(billObj, entity, false);
        if (node == null) {
            node = getCurrNode(billObj, entity, true);
        }
        DynamicObjectCollection mainRows = mainRows(billObj);
        // The row-0 fallback applies only to the project entity itself; other bills without a
        // matching row get null.
        if (node == null && PROJECT.equals(entity) && !mainRows.isEmpty()) {
            node = mainRows.get(0);
        }
        return node;
    }

    private static List<DynamicObject> allNodes(DynamicObject billObj) {
        List<DynamicObject> nodes = new ArrayList<>();
        for (DynamicObject row : mainRows(billObj)) {
            nodes.add(row);
            // Builds the scan order used by getCurrNode: each main row directly followed by its
            // sub rows.
            nodes.addAll(row.getDynamicObjectCollection(SUB_FLOW));
        }
        return nodes;
    }

    private static DynamicObject mainRow(DynamicObject node) {
        // A sub row's parent object is its main flow row.
        return isSub(node) ? (DynamicObject) node.getParent() : node;
    }

    private static boolean hasPendingSubAudit(DynamicObject mainRow) {
        for (DynamicObject sub : mainRow.getDynamicObjectCollection(SUB_FLOW)) {
            // Sub nodes that do not need audit never block the flow, whatever their status.
            if (sub.getBoolean("subisaudit")
                    && !SrcBizStatusEnum.HANDLED.getVal().equals(sub.getString("subflowbizstatus"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHandled(DynamicObject node) {
        String prefix = prefix(node);
        // Either status is enough, e.g. an audited bill status with the business status still "B".
        return SrcBizStatusEnum.HANDLED.getVal().equals(node.getString(prefix + "flowbizstatus"))
                || BillStatusEnum.AUDIT.getVal().equals(node.getString(prefix + "flowbillstatus"));
    }

    private static void startNode(DynamicObject node, String bizStatus) {
        String prefix = prefix(node);
        // Handled rows keep their status, so starting a node again never moves it back.
        if (SrcBizStatusEnum.HANDLED.getVal().equals(node.getString(prefix + "flowbizstatus"))) {
            return;
        }
        node.set(prefix + "flowbizstatus", bizStatus);
        // The bill status is filled only when it is still empty; an existing status is kept.
        if (node.getString(prefix + "flowbillstatus").isEmpty()) {
            node.set(prefix + "flowbillstatus", BillStatusEnum.SAVE.getVal());
        }
    }

    /**
     * Status of an extension entry row (bizstatus/billstatus), kept when already handled or audited: row 0
     * main -> handled/audited; sub nodes of row 0 -> processing; row 1 (and its sub nodes) -> processing
     * unless row 0 has sub nodes pending audit; later rows -> not started.
     */
    private static void setExtStatus(DynamicObject projectObj, DynamicObject entry, boolean isSub, int rowIndex) {
        if (SrcBizStatusEnum.HANDLED.getVal().equals(entry.getString("bizstatus"))
                || BillStatusEnum.AUDIT.getVal().equals(entry.getString("billstatus"))) {
            return;
        }
        DynamicObjectCollection mainRows = mainRows(projectObj);
        String bizStatus = SrcBizStatusEnum.NOTSTART.getVal();
        String billStatus = BillStatusEnum.SAVE.getVal();
        // Example: the extension of main row 0 gets handled/audited, and that of main row 3 gets
        // not started/saved.
        if (rowIndex == 0 && !isSub) {
            bizStatus = SrcBizStatusEnum.HANDLED.getVal();
            billStatus = BillStatusEnum.AUDIT.getVal();
        } else if (rowIndex == 0
                || rowIndex == 1 && (mainRows.isEmpty() || !hasPendingSubAudit(mainRows.get(0)))) {
            // Reached for sub nodes of row 0, and for row 1 and its subs when row 0 has no sub
            // pending audit; row 1 with such a pending sub stays "A"/saved.
            bizStatus = SrcBizStatusEnum.PROCESSING.getVal();
        }
        entry.set("bizstatus", bizStatus);
        entry.set("billstatus", billStatus);
    }

    /** The main flow rows the object holds (not adding an empty entry to an object without one). */
    private static DynamicObjectCollection mainRows(DynamicObject obj) {
        Object rows = obj.get(MAIN_FLOW);
        // Without a main-flow collection, an empty collection attached to nothing is returned, so
        // writes into it are lost.
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new DynamicObjectCollection();
    }

    private static boolean isSub(DynamicObject node) {
        // The entry type of the row decides whether it is a sub row, and with it the "sub" field
        // prefix.
        return node.getDataEntityType() instanceof SubEntryType;
    }

    private static String prefix(DynamicObject node) {
        return isSub(node) ? "sub" : "";
    }

    private static boolean isBlankId(Object id) {
        // Null, "0" and blank ids all count as having no id.
        return id == null || "0".equals(String.valueOf(id).trim()) || String.valueOf(id).trim().isEmpty();
    }
}
