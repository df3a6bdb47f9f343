package com.x1y9.app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers for loosely typed values, as read from JSON maps and lists.
 */
public class ObjectUtils {

    /**
     * True for null, or when the text of the value is blank after trimming.
     */
    public static boolean isEmpty(Object o) {
        // Any value is judged by its toString, so one whose text is only spaces counts as empty.
        return o == null || o.toString().trim().isEmpty();
    }

    /**
     * The value's text, or null for null.
     */
    public static String asText(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * The value's text, or def when the value is null.
     */
    public static String asString(Object o, Object def) {
        // def is read only when o is null, and a null def gives null.
        return o == null ? asText(def) : o.toString();
    }

    /**
     * The value itself when it is a map, else a new empty map.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> asMap(Object o) {
        // The map itself is returned, not a copy, so writes to the result change the caller's map;
        // wrong element types only fail on use.
        return o instanceof Map ? (Map<K, V>) o : new HashMap<K, V>();
    }

    /**
     * The value itself when it is a list, else a new empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> asList(Object o) {
        // As with asMap, the list itself is returned, and an empty one is created only for a value
        // that is not a list.
        return o instanceof List ? (List<T>) o : new ArrayList<T>();
    }

    /**
     * Builds a map from key, value pairs; keys are taken by their text.
     */
    public static Map<String, Object> mapOf(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // A trailing key without a value is dropped, and a null key throws NullPointerException.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i].toString(), keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Walks nested maps along path; null when a step is missing or is not a map.
     */
    public static Object getValue(Map<?, ?> map, String... path) {
        // An empty path returns map itself, and a null map gives null at the first step.
        Object current = map;
        for (String key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    /**
     * True when s equals one of the options.
     */
    public static boolean isOneOf(String s, String... options) {
        for (String option : options) {
            if (Objects.equals(s, option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first value that is not empty (see isEmpty), else null.
     */
    public static String firstNotEmpty(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The first value that is not null, else null.
     */
    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Group 1 of the first match of regex in text, or null when text is null or nothing matches.
     */
    public static String findGroup(String text, String regex) {
        if (text == null) {
            return null;
        }
        // The pattern is compiled on each call, and it needs at least one group, or group(1)
        // throws on a match.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Puts the value under key, unless the key or the value is null.
     */
    @SuppressWarnings("unchecked")
    public static void putIfNotNull(Map map, Object key, Object value) {
        if (key != null && value != null) {
            map.put(key, value);
        }
    }

    /**
     * The value stored under key; when there is none, def is stored and returned.
     */
    @SuppressWarnings("unchecked")
    public static Object getOrPut(Map map, Object key, Object def) {
        Object value = map.get(key);
        // A key mapped to null counts as absent, so def is stored over it.
        if (value == null) {
            map.put(key, def);
            value = def;
        }
        return value;
    }
}
