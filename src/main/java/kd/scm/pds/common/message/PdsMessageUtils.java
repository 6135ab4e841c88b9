/*
 * Builds a PdsMessageContext from the flow parameter and the handler's plug-in config, then finds
 * or creates the notify bill from it. The usual order is getLettersType_sendTypesMap, then
 * getLettersTypeSendType_tplObjMap (which fills the send types itself if that map is still empty),
 * getOnlyShowWinDetail and getProjectObj, and last getOrCreateNotifySupObj, which only reads the
 * context. Letters types pass through getLettersTypes, so values that are not in
 * PdsLettersTypeEnum never reach the bill.
 */
package kd.scm.pds.common.message;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsNoticeSupUtil;

/**
 * Notification of suppliers (通知供应商).
 * <p>The flow parameter "&lt;entity&gt;_&lt;operation&gt;" lists the letters types to send
 * (PdsLettersTypeEnum values separated by ";"). The handler's plug-in config (pds_extpluginconfig,
 * under "&lt;handler class&gt;|&lt;entity&gt;_audit_after") gives per letters type the send types
 * ("sendtype_&lt;letters type&gt;", comma-separated, default "1"), the template of each
 * ("template_&lt;letters type&gt;_&lt;send type&gt;", a pds_tplconfig id) and "onlyshowwindetail".
 * <p>The notify bill is pds_noticesupplier: project, srcbillid, srcbilltype, billstatus,
 * onlyshowwindetail, and one "entryentity" row per supplier, letters type and send type (supplier,
 * supletterstype, sendtype, template).
 */
public class PdsMessageUtils {

    private static final String PLUGIN_CONFIG = "pds_extpluginconfig";

    /** Whether the bill's sourcing type invites suppliers (srctype.isneedinvite). */
    public static boolean isNeedSendLetters(ExtPluginContext context) {
        // Reads the flag through the bill's srctype reference. A missing or null value counts as
        // false.
        return isTrue(context.getBillObj().get("srctype.isneedinvite"));
    }

    /** Whether the flow parameter names at least one letters type to send. */
    public static boolean isMatchFlowParam(ExtPluginContext context, String[] params) {
        // The context is not read. Only the parameter values decide, and unknown or blank values
        // do not count.
        return !getLettersTypes(params).isEmpty();
    }

    /** The project of the source bill: the bill itself for a project, else its project / projectf7, else the project with the bill's id. */
    public static DynamicObject getProjectObj(PdsMessageContext msgContext) {
        DynamicObject billObj = msgContext.getSrcBillObj();
        long projectId = msgContext.getSrcBillId();
        // A project bill is its own project. Other bills try project, then projectf7, and keep the
        // source bill id when both are 0.
        if (!"src_project".equals(msgContext.getSrcBillType()) && billObj != null) {
            long refId = billObj.getLong("project.id");
            if (refId == 0L) {
                refId = billObj.getLong("projectf7.id");
            }
            if (refId != 0L) {
                projectId = refId;
            }
        }
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        // When no project row is found, the source bill itself stands in as the project, or null
        // if there is none.
        return projectObj == null ? billObj : projectObj;
    }

    /** Fills, per letters type of the flow parameter, the configured send types. */
    public static void getLettersType_sendTypesMap(ExtPluginContext context, PdsMessageContext msgContext,
            String pluginNameNumber, String[] params) {
        Map<String, List<String>> map = msgContext.getLettersTypeSendTypesMap();
        for (String lettersType : getLettersTypes(params)) {
            // The default "1" means one send type when the config has no row. A null value becomes
            // the text "null", which the filter below drops.
            String value = String.valueOf(ExtParameterUtils.getExtParameterValueByPluginname(PLUGIN_CONFIG,
                    pluginNameNumber, "sendtype_" + lettersType, "1"));
            List<String> sendTypes = new ArrayList<>();
            // For example, "1, 2,,null" gives send types ["1", "2"].
            for (String sendType : value.split(",")) {
                if (!sendType.trim().isEmpty() && !"null".equals(sendType.trim())) {
                    sendTypes.add(sendType.trim());
                }
            }
            // put replaces the letters type's list, so calling this again does not add duplicates.
            map.put(lettersType, sendTypes);
        }
    }

    /** Fills the template of each letters type and send type ("lettersType_sendType"); those without a template are left out. */
    public static void getLettersTypeSendType_tplObjMap(ExtPluginContext context, PdsMessageContext msgContext,
            String pluginNameNumber, String[] params) {
        // Lets a caller skip the send-types step. An empty map, for example after a flow parameter
        // with no known letters type, triggers one attempt to fill it.
        if (msgContext.getLettersTypeSendTypesMap().isEmpty()) {
            getLettersType_sendTypesMap(context, msgContext, pluginNameNumber, params);
        }
        for (Map.Entry<String, List<String>> entry : msgContext.getLettersTypeSendTypesMap().entrySet()) {
            for (String sendType : entry.getValue()) {
                // The key joins the two codes with "_", for example "x_1". getOrCreateNotifySupObj
                // looks the template up with the same key.
                String key = entry.getKey() + '_' + sendType;
                Object tplId = ExtParameterUtils.getExtParameterValueByPluginname(PLUGIN_CONFIG, pluginNameNumber,
                        "template_" + key, "");
                // A blank template id means no template for this pair. Its rows are still created
                // later, just without a template.
                if (tplId == null || String.valueOf(tplId).trim().isEmpty()) {
                    continue;
                }
                DynamicObject tplObj = BusinessDataServiceHelper.loadSingle(String.valueOf(tplId).trim(), "pds_tplconfig");
                // An id that loads nothing is skipped rather than stored as null.
                if (tplObj != null) {
                    msgContext.getLettersTypeSendTypeTplObjMap().put(key, tplObj);
                }
            }
        }
    }

    /** Sets whether the letters show only the winning details (parameter "onlyshowwindetail", default no). */
    public static void getOnlyShowWinDetail(ExtPluginContext context, PdsMessageContext msgContext,
            String pluginNameNumber, String[] params) {
        // Anything other than Boolean true, "1" or "true" (ignoring case) leaves the flag false,
        // including the default "0".
        msgContext.setOnlyShowWinDetail(isTrue(ExtParameterUtils.getExtParameterValueByPluginname(PLUGIN_CONFIG,
                pluginNameNumber, "onlyshowwindetail", "0")));
    }

    /**
     * The notify bill of the source bill; when there is none, a new one (billstatus SAVE) with a row
     * per supplier, letters type and send type is built and saved. Invitation letters go to the
     * invited suppliers (src_supplierinvite), result letters to the suppliers whose opened
     * purchase-list rows carry that result.
     */
    public static DynamicObject getOrCreateNotifySupObj(PdsMessageContext msgContext) {
        DynamicObject notifyObj = PdsNoticeSupUtil.getNotifyBillObj(msgContext.getSrcBillId(),
                msgContext.getSrcBillType());
        // An existing notify bill is returned as stored. The send types, templates and flag in the
        // context are then not applied.
        if (notifyObj != null) {
            return notifyObj;
        }
        // Without a project, the source bill id is used as the project id for the bill and for
        // finding suppliers.
        Object projectId = msgContext.getProjectObj() == null ? msgContext.getSrcBillId()
                : msgContext.getProjectObj().getPkValue();
        notifyObj = BusinessDataServiceHelper.newDynamicObject(PdsNoticeSupUtil.NOTICE_ENTITY);
        notifyObj.set("project", projectId);
        notifyObj.set("srcbillid", msgContext.getSrcBillId());
        notifyObj.set("srcbilltype", msgContext.getSrcBillType());
        notifyObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        notifyObj.set("onlyshowwindetail", msgContext.isOnlyShowWinDetail());
        notifyObj.set("creator", RequestContext.get().getCurrUserId());
        notifyObj.set("createtime", TimeServiceHelper.now());
        DynamicObjectCollection rows = notifyObj.getDynamicObjectCollection("entryentity");
        // Creates one row per supplier and send type for each letters type. Two suppliers and send
        // types "1" and "2" give four rows for that letters type.
        for (Map.Entry<String, List<String>> entry : msgContext.getLettersTypeSendTypesMap().entrySet()) {
            String lettersType = entry.getKey();
            // Suppliers are looked up once per letters type, so a supplier can appear under
            // several letters types.
            for (Long supplierId : getSuppliers(projectId, lettersType)) {
                for (String sendType : entry.getValue()) {
                    DynamicObject row = rows.addNew();
                    row.set("supplier", supplierId);
                    row.set("supletterstype", lettersType);
                    row.set("sendtype", sendType);
                    DynamicObject tplObj = msgContext.getLettersTypeSendTypeTplObjMap().get(lettersType + '_' + sendType);
                    if (tplObj != null) {
                        row.set("template", tplObj.getPkValue());
                    }
                }
            }
        }
        // The new bill is saved before it is returned, so a later call finds it through
        // getNotifyBillObj and does not build it again.
        SaveServiceHelper.save(new DynamicObject[] {notifyObj});
        return notifyObj;
    }

    /**
     * Returns supplier ids in query order with repeats and zero ids removed. An empty set makes no
     * rows for that letters type.
     */
    private static Set<Long> getSuppliers(Object projectId, String lettersType) {
        Set<Long> supplierIds = new LinkedHashSet<>();
        DynamicObjectCollection rows;
        // Only the invitation letters type reads invitations. Every other letters type is matched
        // against the result value of opened purchase-list rows.
        if (PdsLettersTypeEnum.INVITE.getVal().equals(lettersType)) {
            QFilter filter = new QFilter("billid", "=", projectId).and("isinvite", "=", Boolean.TRUE);
            rows = QueryServiceHelper.query("src_supplierinvite", "supplier.id", filter.toArray());
        } else {
            QFilter filter = new QFilter("project", "=", projectId)
                    .and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue()).and("result", "=", lettersType);
            rows = QueryServiceHelper.query("src_purlistf7", "supplier.id", filter.toArray());
        }
        for (DynamicObject row : rows) {
            if (row.getLong("supplier.id") != 0L) {
                supplierIds.add(row.getLong("supplier.id"));
            }
        }
        return supplierIds;
    }

    /** The known letters types among the parameter values, in order, without repeats. */
    private static Set<String> getLettersTypes(String[] params) {
        // A LinkedHashSet keeps the order of the flow parameter and drops a repeated code.
        Set<String> types = new LinkedHashSet<>();
        if (params == null) {
            return types;
        }
        for (String param : params) {
            // Values are trimmed before matching, so " x " counts as "x". A null value never
            // matches.
            String code = param == null ? "" : param.trim();
            for (PdsLettersTypeEnum type : PdsLettersTypeEnum.values()) {
                if (type.getVal().equals(code)) {
                    types.add(code);
                }
            }
        }
        return types;
    }

    /**
     * Accepts a Boolean, or the texts "1" or "true" in any case. Everything else, null included,
     * is false.
     */
    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
