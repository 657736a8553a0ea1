/*
 * Converts between org.json trees and plain Java collections in both directions. toMap turns a
 * JSONObject into nested HashMaps and ArrayLists for lookup by key path, and toJson rebuilds
 * JSONObjects and JSONArrays from such collections so they can be written back out as text.
 */
package com.melvetra.pushcard.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonConverter {

    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        return convertJsonObject(jsonObject);
    }

    private static Map<String, Object> convertJsonObject(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = jsonObject.get(key);
            map.put(key, convertJsonValue(value));
        }

        return map;
    }

    private static List<Object> convertJsonArray(JSONArray jsonArray) throws JSONException {
        List<Object> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            list.add(convertJsonValue(value));
        }

        return list;
    }

    private static Object convertJsonValue(Object jsonValue)
            throws JSONException {

        // JSONObject.NULL becomes a Java null, so a JSON null and an absent key look the same
        // through Map.get.
        if (jsonValue == JSONObject.NULL) {
            return null;
        } else if (jsonValue instanceof JSONObject) {
            return convertJsonObject((JSONObject) jsonValue);
        } else if (jsonValue instanceof JSONArray) {
            return convertJsonArray((JSONArray) jsonValue);
        } else {
            // Strings, numbers and booleans pass through unchanged.
            return jsonValue;
        }
    }

    /**
     * Any Map becomes a JSONObject keyed by each key's toString, and any Iterable becomes a
     * JSONArray, recursing into values; everything else, including null, is returned as is, and
     * JSONObject.put drops keys whose converted value is null.
     */
    public static Object toJson(Object val) throws JSONException {
        if (val instanceof Map) {
            JSONObject result = new JSONObject();
            for (Object key : ((Map<?, ?>) val).keySet()) {
                result.put(key.toString(), toJson(((Map<?, ?>) val).get(key)));
            }
            return result;
        }

        if (val instanceof Iterable<?>) {
            JSONArray result = new JSONArray();
            for (Object o : ((Iterable<?>) val)) {
                result.put(toJson(o));
            }
            return result;
        }

        return val;

    }
}
