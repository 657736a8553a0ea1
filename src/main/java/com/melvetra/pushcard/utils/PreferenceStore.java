/*
 * Holds string and boolean settings in static in-memory maps, so values last only for the process
 * and are never persisted. Getters return the given default when a name has no entry.
 */
package com.melvetra.pushcard.utils;

import java.util.HashMap;
import java.util.Map;

public final class PreferenceStore {

    private static final Map<String, String> strings = new HashMap<>();
    private static final Map<String, Integer> ints = new HashMap<>();
    private static final Map<String, Boolean> booleans = new HashMap<>();
    private static final Map<String, Long> longs = new HashMap<>();

    public static String getString(String name, String defValue) {
        String val = strings.get(name);
        // A stored null is treated as absent and also yields defValue.
        if (val==null) return defValue;
        return val;
    }

    public static void putString(String name, String value) {
        strings.put(name, value);
    }

    public static boolean getBoolean(String name, boolean defValue) {
        Boolean val = booleans.get(name);
        if (val==null) val = defValue;
        return val;
    }
}
