// Stand-in internals for the host platform: loads a JSON data file into the store and writes the store as JSON.
// {"entity": [ {row}, ... ], "_context": {"user": 1, "org": 1, "traceId": "t"}}: an object with an "id" is a
// reference, an array of objects an entry (of fbasedataid rows: a multi-select reference), integers are Long,
// decimals BigDecimal, "yyyy-MM-dd HH:mm:ss" strings dates.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;

/**
 * Loading clears the store and applies any _context values to the current RequestContext. It then
 * builds every row, passes the ids of all rows and their entry rows to Store.seenId, and only
 * after that saves the rows. An entry row without an id gets one from Store.newId while it is
 * built. An object that holds more than its id becomes a full object of its _entity, or else of
 * the field's name. Dumping walks Store.all and writes a nested reference as its id in text.
 * Decimals lose trailing zeros, and dates and characters go through Values.toText.
 */
public final class DataFile {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private DataFile() {
    }

    public static void load(File file) throws IOException {
        load(MAPPER.readTree(file));
    }

    public static void load(InputStream in) throws IOException {
        load(MAPPER.readTree(in));
    }

    /** Empties the store and fills it from the data. */
    public static void load(JsonNode root) {
        Store.clear();
        List<DynamicObject> objs = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> entity = it.next();
            if ("_context".equals(entity.getKey())) {
                context(entity.getValue());
                continue;
            }
            for (JsonNode row : entity.getValue()) {
                DynamicObject obj = new DynamicObject(MainEntityType.of(entity.getKey()));
                fill(obj, row);
                objs.add(obj);
            }
        }
        objs.forEach(obj -> seen(obj));
        objs.forEach(Store::save);
    }

    private static void seen(DynamicObject obj) {
        Store.seenId(Store.key(obj.getPkValue()));
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataFile::seen);
            }
        }
    }

    private static void context(JsonNode node) {
        RequestContext context = RequestContext.get();
        if (node.has("user")) {
            context.setCurrUserId(node.get("user").asLong());
        }
        if (node.has("org")) {
            context.setOrgId(node.get("org").asLong());
        }
        if (node.has("traceId")) {
            context.setTraceId(node.get("traceId").asText());
        }
    }

    private static void fill(DynamicObject obj, JsonNode node) {
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            obj.set(field.getKey(), value(obj, field.getKey(), field.getValue()));
        }
    }

    private static Object value(DynamicObject owner, String name, JsonNode node) {
        if (node.isNull()) {
            return null;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isTextual()) {
            String text = node.asText();
            return text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? Values.toDate(text) : text;
        }
        if (node.isArray()) {
            boolean multi = node.size() > 0 && node.get(0).has("fbasedataid");
            EntryType type = owner.getDataEntityType() instanceof EntryType ? new SubEntryType(name) : new EntryType(name);
            DynamicObjectCollection rows = multi ? new MulBasedataDynamicObjectCollection(type, owner)
                    : new DynamicObjectCollection(type, owner);
            for (JsonNode item : node) {
                if (item.isObject()) {
                    DynamicObject row = rows.addNew();
                    fill(row, item);
                    if (Values.isBlankId(row.getPkValue())) {
                        row.getValues().put("id", Store.newId());
                    }
                }
            }
            return rows;
        }
        if (node.isObject() && node.has("id")) {
            DynamicObject ref = node.size() == 1 ? DynamicObject.reference(value(owner, "id", node.get("id")))
                    : new DynamicObject(MainEntityType.of(node.has("_entity") ? node.get("_entity").asText() : name));
            if (!ref.isRefOnly()) {
                fill(ref, node);
            }
            return ref;
        }
        return node.toString();
    }

    /** The whole store as JSON: entity -> rows, references as their id. */
    public static String dump() {
        Map<String, Object> out = new LinkedHashMap<>();
        Store.all().forEach((entity, rows) -> {
            List<Object> list = new ArrayList<>();
            rows.values().forEach(row -> list.add(plain(row)));
            out.put(entity, list);
        });
        try {
            return MAPPER.writeValueAsString(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> list.add(plain(row)));
            return list;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            obj.getValues().forEach((k, v) -> map.put(k, v instanceof DynamicObject
                    ? Map.of("id", String.valueOf(((DynamicObject) v).getPkValue())) : plain(v)));
            return map;
        }
        if (value instanceof Date || value instanceof Character) {
            return Values.toText(value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value;
    }
}
