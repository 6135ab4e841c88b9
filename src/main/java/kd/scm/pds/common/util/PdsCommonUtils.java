/*
 * Gathers the shared helpers of the sourcing code: loose conversions of field values to long,
 * boolean and text, string and set building, null-tolerant save wrappers, running a named
 * operation on a bill, and single-row lookups. The audit and unaudit helpers share one private
 * routine that loads the node bill by the project's id and compares its billstatus with the wanted
 * state. Only when the two differ does it call doOperation. cloneAttachment copies each stored
 * attachment before linking to the copy.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Common helpers of the sourcing platform: value conversions, saving, running operations on bills and
 * project nodes, and small lookups in the store.
 * <p>
 * Store layout used here:
 * <ul>
 * <li>business nodes: entity {@code pds_biznode}, one row per node; {@code number} is the node key, which is
 * the entity key of the node's bill (e.g. {@code src_decision}).</li>
 * <li>node bills of a project (src_decision, src_contract, ...) share the project's primary key.</li>
 * <li>enabled flag of configuration rows (e.g. pds_extplugin): field {@code enable} = "1".</li>
 * <li>attachments: entity {@code bd_attachment}, referenced from attachment fields through "fbasedataid".</li>
 * </ul>
 */
public class PdsCommonUtils {

    /**
     * Entity holding the business nodes, where getNodeIdByEntityName looks a node up by number.
     */
    private static final String BIZNODE_ENTITY = "pds_biznode";
    private static final String ATTACHMENT_ENTITY = "bd_attachment";

    /** The value as a long: a number, a numeric text or the id of a reference; anything else is 0. */
    public static long object2Long(Object obj) {
        // A reference is reduced to its primary key first, so the steps below convert the key
        // itself.
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // Text goes through BigDecimal, so decimals are accepted and truncated. "12.7" gives 12,
        // "-3" gives -3 and " 42 " gives 42 after trimming, while "abc" gives 0 through the catch.
        String text = obj.toString().trim();
        try {
            return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The value as a flag: true, a non-zero number, "1" or "true". */
    public static boolean object2Boolean(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        // intValue drops the fraction before the test, so 2.0 gives true while 0.5 gives false.
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        }
        String text = obj.toString().trim();
        // Any other text, including "yes" or "0", gives false. The case of "true" does not matter.
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** The value as text; null or blank gives the default. */
    public static String object2String(Object obj, String defaultValue) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        // A reference gives its primary key as text. The blank test trims, but the returned text
        // keeps its spaces, so " a " comes back as " a ".
        if (obj == null || obj.toString().trim().isEmpty()) {
            return defaultValue;
        }
        return obj.toString();
    }

    /** The texts one after another (each message carries its own punctuation). */
    public static String list2String(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // A null list or null entries add nothing. No separator is inserted, so ["a.", "b."] gives
        // "a.b.".
        if (list != null) {
            for (String text : list) {
                if (text != null) {
                    sb.append(text);
                }
            }
        }
        return sb.toString();
    }

    @SafeVarargs
    public static <T> Set<T> buildSet(T... values) {
        // The insertion-ordered set drops duplicates and keeps first positions, so buildSet("b",
        // "a", "b") gives {b, a}.
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /** The values concatenated; null adds nothing. */
    public static String buildString(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (value != null) {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /** The text cut to at most maxLength characters. */
    public static String getSubString(String text, int maxLength) {
        // Null and any text of maxLength or fewer characters come back unchanged; "abcdef" with 4
        // gives "abcd".
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    public static void saveDynamicObjects(DynamicObject obj) {
        // The three save overloads skip the save call entirely for null or empty input, so callers
        // need no checks of their own.
        if (obj != null) {
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }

    public static void saveDynamicObjects(DynamicObject[] objs) {
        if (objs != null && objs.length > 0) {
            SaveServiceHelper.save(objs);
        }
    }

    public static void saveDynamicObjects(List<DynamicObject> objs) {
        if (objs != null && !objs.isEmpty()) {
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    /** Runs the operation on the bill (its entity's registered plug-ins and validators) and gives the result. */
    public static OperationResult doOperation(DynamicObject billObj, String operationKey) {
        // The bill runs alone as a one-element array with default options, and its entity name is
        // taken from the object's own type.
        return OperationServiceHelper.executeOperate(operationKey, billObj.getDataEntityType().getName(),
                new DynamicObject[] {billObj}, OperateOption.create());
    }

    /**
     * Audits the project's node bill of the given entity (it shares the project's primary key). Null when the
     * project has no such node bill or it is already audited.
     */
    public static OperationResult auditCurrentNode(long projectId, DynamicObject projectObj, String entityName) {
        return operateNode(projectId, projectObj, entityName, "audit", true);
    }

    /**
     * Unaudits the project's node bill of the given entity. Null when the project has no such node bill or it
     * is not audited.
     */
    public static OperationResult unAuditCurrentNode(long projectId, DynamicObject projectObj, String entityName) {
        return operateNode(projectId, projectObj, entityName, "unaudit", false);
    }

    private static OperationResult operateNode(long projectId, DynamicObject projectObj, String entityName,
            String operationKey, boolean toAudit) {
        // A projectId of 0 falls back to the primary key of projectObj. This works because the
        // node bill shares the project's key.
        long id = projectId != 0L ? projectId : object2Long(projectObj);
        DynamicObject nodeObj = BusinessDataServiceHelper.loadSingle(id, entityName);
        if (nodeObj == null) {
            return null;
        }
        // The bill's state is compared with the wanted one. Auditing an audited bill, or
        // unauditing one that is not audited, returns null without running anything.
        boolean audited = BillStatusEnum.AUDIT.getVal().equals(nodeObj.getString("billstatus"));
        if (audited == toAudit) {
            return null;
        }
        return doOperation(nodeObj, operationKey);
    }

    /** Appends the result's message and each error or validation message to the builder. */
    public static void buildOpErrorMessage(OperationResult result, StringBuilder sb) {
        if (result == null) {
            return;
        }
        // The top message is added only when it is not blank. Each error or validation message
        // follows directly, with no separator.
        if (result.getMessage() != null && !result.getMessage().trim().isEmpty()) {
            sb.append(result.getMessage());
        }
        for (OperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getMessage());
        }
    }

    /** Id of the row of the entity with that number, 0 when none. */
    public static long getBasedataIdByNumber(String entityName, String number) {
        // Only id is read. If several rows share the number, queryOne gives just one of them.
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id",
                new QFilter[] {new QFilter("number", "=", number)});
        return row == null ? 0L : row.getLong("id");
    }

    /** Id of the business node whose bill is of that entity, 0 when none. */
    public static long getNodeIdByEntityName(String entityName) {
        return getBasedataIdByNumber(BIZNODE_ENTITY, entityName);
    }

    /** Whether an enabled row with that id exists in the entity. */
    public static boolean isExistEnabledData(String entityName, long id) {
        QFilter filter = new QFilter("id", "=", id);
        // enable is compared as the text "1", the form in which configuration rows store the flag.
        filter.and("enable", "=", "1");
        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    /** The smallest count that is more than half of the total. */
    public static int getMoreThanHalfCount(int count) {
        // Integer division makes this work for odd and even totals: 5 gives 2 + 1 = 3, 4 gives 2 +
        // 1 = 3, and 0 gives 1.
        return count / 2 + 1;
    }

    /** Gives a new entry row its primary key at once (rows otherwise get one when saved). */
    public static void setPrimaryKey(DynamicObject row) {
        // A row that already has a key keeps it. Only a missing or 0 key is replaced, by a new
        // long id generated for the row's entity name.
        if (object2Long(row.getPkValue()) == 0L) {
            row.set("id", DB.genLongId(row.getDataEntityType().getName()));
        }
    }

    /** A copy of the bill's attachment field, each attachment copied. */
    public static DynamicObjectCollection cloneAttachment(DynamicObject billObj, String fieldName) {
        return cloneAttachment(billObj.getDynamicObjectCollection(fieldName));
    }

    /**
     * New attachment rows for the given ones: each stored attachment (bd_attachment) is copied as a new
     * attachment and the row points at the copy; an attachment not in the store is pointed at as it is.
     */
    public static DynamicObjectCollection cloneAttachment(DynamicObjectCollection rows) {
        MulBasedataDynamicObjectCollection copies = new MulBasedataDynamicObjectCollection(
                rows.getDataEntityType(), null);
        for (DynamicObject row : rows) {
            Object attachId = row.get("fbasedataid_id");
            // Rows with no linked attachment are left out of the copy.
            if (attachId == null) {
                continue;
            }
            DynamicObject attachObj = BusinessDataServiceHelper.loadSingle(attachId, ATTACHMENT_ENTITY);
            if (attachObj != null) {
                // Clearing the id before saving stores the loaded attachment as a new row, so the
                // copy gets its own key and the original row is not touched.
                attachObj.set("id", 0L);
                SaveServiceHelper.save(new DynamicObject[] {attachObj});
                attachId = attachObj.getPkValue();
            }
            // The new row links to the copy, or to the original id when the attachment was not
            // found in the store.
            copies.addNew().set("fbasedataid", attachId);
        }
        return copies;
    }

    /** IP address of the current user's session. */
    public static String getLoginIp() {
        return RequestContext.get().getLoginIP();
    }

    /** Refreshes the page that opened this one, so it shows the stored data again. */
    public static void refreshParentView(IFormView view) {
        // A null view or a page with no parent does nothing; otherwise the parent runs its refresh
        // operation.
        IFormView parentView = view == null ? null : view.getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
        }
    }
}
