/*
 * Turns org.json trees (as Socket.IO delivers them) into plain java.util maps and lists,
 * recursively, so callers can test instanceof Map/List on nested values. JSONObject.NULL becomes
 * null; other values (strings, numbers, booleans) are kept as they are.
 */
package nl.zendefen.core.utils.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private Json() {
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            map.put(key, toPlain(json.opt(key)));
        }
        return map;
    }

    public static List<Object> jsonToList(JSONArray json) {
        List<Object> list = new ArrayList<>(json.length());
        for(int i = 0; i < json.length(); i++)
            list.add(toPlain(json.opt(i)));
        return list;
    }

    private static Object toPlain(Object value) {
        if(value instanceof JSONObject) return jsonToMap((JSONObject) value);
        if(value instanceof JSONArray) return jsonToList((JSONArray) value);
        if(value == JSONObject.NULL) return null;
        return value;
    }
}
