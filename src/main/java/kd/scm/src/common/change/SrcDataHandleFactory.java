/*
 * Applies a change bill's component data to the matching project component data and records one
 * log line per changed field. handle walks the event params in key order, skips non-data and
 * unsaved entries, and loads the project's component through TemplateUtil. copyValues then uses
 * isSame to skip unchanged fields and display to render old and new values. The project component
 * is saved only when something changed, and handle reports success even when nothing did.
 */
package kd.scm.src.common.change;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.change.DataHandleFactory;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * Applies a sourcing change bill (src_bidchange) to its project.
 * <p>
 * The event's params map each component key of the change bill to the change bill's data of that component
 * (other params, such as "opkey", are not components). The values held by that data are the changed values:
 * each is written onto the project's data of the same component (the stored one, or a new one for the
 * project), entries replaced row by row, and every value that differs gives one log line.
 */
public class SrcDataHandleFactory extends DataHandleFactory {

    private static final String PROJECT_ENTITY = "src_project";

    public SrcDataHandleFactory(DynamicObject bidChangeObj) {
        super(bidChangeObj);
    }

    @Override
    public DataChangeResult handle() {
        HandleEvent event = getHandleEvent();
        long projectId = event.getObj().getLong("project.id");
        // A bill without a project fails before any component is touched.
        if (projectId == 0L) {
            return new DataChangeResult(false, ResManager.loadKDString("变更单未指定寻源项目。", "SrcDataHandleFactory_0",
                    "scm-src-common"), event);
        }
        // Copying the params into a TreeMap fixes the order of saves and log lines by component
        // key.
        for (Map.Entry<String, Object> param : new TreeMap<>(event.getParams()).entrySet()) {
            if (!(param.getValue() instanceof DynamicObject)) {
                continue;
            }
            DynamicObject changeCompObj = (DynamicObject) param.getValue();
            // unsaved component data: the change bill holds no data for this component
            if (isBlankId(changeCompObj.getPkValue())) {
                continue;
            }
            String compKey = param.getKey();
            DynamicObject projectCompObj = TemplateUtil.getComponentData(projectId, PROJECT_ENTITY, compKey);
            // Each changed component is saved on its own, in key order.
            if (copyValues(compKey, changeCompObj, projectCompObj, event.getHandLogList())) {
                SaveServiceHelper.save(new DynamicObject[] {projectCompObj});
            }
        }
        // Success does not mean anything changed; unchanged components are neither saved nor
        // logged.
        return new DataChangeResult(true, null, event);
    }

    /** Writes the held values of the source onto the target; true when something changed. */
    private boolean copyValues(String path, DynamicObject source, DynamicObject target, List<String> logs) {
        boolean changed = false;
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Own fields keep the target tied to the project, and properties the source does not
            // hold are not part of the change.
            if (isOwnField(name) || !source.containsProperty(name)) {
                continue;
            }
            Object newValue = source.get(name);
            Object oldValue = target.get(name);
            if (isSame(newValue, oldValue)) {
                continue;
            }
            // Taken before the entry is cleared below, because clearing the target's rows would
            // change the old row count shown.
            String oldText = display(oldValue);
            if (newValue instanceof DynamicObjectCollection) {
                // Entries are replaced wholesale: the target rows are cleared and one new row is
                // filled per source row, so rows absent from the source are dropped.
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) newValue) {
                    // Nested calls log nothing; the whole entry gets a single line with its old
                    // and new row counts.
                    copyValues(path + "." + name, row, rows.addNew(), null);
                }
                target.set(name, rows);
            } else {
                target.set(name, newValue);
            }
            changed = true;
            if (logs != null) {
                // Line format: path.field changed from the old text to the new text, where path
                // starts as the component key.
                logs.add(ResManager.loadKDString("%1$s.%2$s：由“%3$s”变更为“%4$s”。", "SrcDataHandleFactory_1",
                        "scm-src-common", path, name, oldText, display(newValue)));
            }
        }
        return changed;
    }

    /** Fields that tie the data to its own bill and are never copied. */
    private static boolean isOwnField(String name) {
        return "id".equals(name) || "parentid".equals(name) || "pentitykey".equals(name);
    }

    /**
     * Entries match row by row in order; a new entry against an old value that is not an entry
     * counts as the same only when the new entry is empty.
     */
    private static boolean isSame(Object newValue, Object oldValue) {
        if (newValue instanceof DynamicObjectCollection) {
            if (!(oldValue instanceof DynamicObjectCollection)) {
                return ((DynamicObjectCollection) newValue).isEmpty();
            }
            DynamicObjectCollection newRows = (DynamicObjectCollection) newValue;
            DynamicObjectCollection oldRows = (DynamicObjectCollection) oldValue;
            if (newRows.size() != oldRows.size()) {
                return false;
            }
            for (int i = 0; i < newRows.size(); i++) {
                if (!isSameRow(newRows.get(i), oldRows.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // Data references compare by id through idOf, also when the other side is a raw id value.
        if (newValue instanceof DynamicObject || oldValue instanceof DynamicObject) {
            return Objects.equals(idOf(newValue), idOf(oldValue));
        }
        if (newValue instanceof Number && oldValue instanceof Number) {
            // Numbers compare by value through their text, so 1 and 1.00, or an Integer and a
            // Long, count as the same.
            return new BigDecimal(newValue.toString()).compareTo(new BigDecimal(oldValue.toString())) == 0;
        }
        return Objects.equals(newValue, oldValue);
    }

    /**
     * Only fields the new row holds are compared, and own fields such as id are ignored, so
     * re-created rows with new ids still match.
     */
    private static boolean isSameRow(DynamicObject newRow, DynamicObject oldRow) {
        for (IDataEntityProperty property : newRow.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!isOwnField(name) && newRow.containsProperty(name)
                    && !isSame(newRow.get(name), oldRow.get(name))) {
                return false;
            }
        }
        return true;
    }

    private static Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            Object id = ((DynamicObject) value).getPkValue();
            // Numeric ids are widened to long, so Integer 5 and Long 5 compare equal.
            return id instanceof Number ? (Object) ((Number) id).longValue() : id;
        }
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    private static boolean isBlankId(Object id) {
        // Covers a null primary key, a zero numeric one and an empty string.
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id);
    }

    private static String display(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObjectCollection) {
            return ResManager.loadKDString("%1$s行", "SrcDataHandleFactory_2", "scm-src-common",
                    ((DynamicObjectCollection) value).size());
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            String name = obj.getString("name");
            // Reference values show their name, or their id when the name is empty.
            return name.isEmpty() ? String.valueOf(obj.getPkValue()) : name;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // Trailing zeros are stripped and no exponent is used: 12.500 shows as 12.5 and 1E+2
            // as 100.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
