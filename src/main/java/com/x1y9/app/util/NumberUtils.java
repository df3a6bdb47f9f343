package com.x1y9.app.util;

/**
 * Conversions of loosely typed values to numbers and booleans.
 */
public class NumberUtils {

    /**
     * The value as int, 0 when it is not a number.
     */
    public static int toInt(Object o) {
        return toInt(o, 0);
    }

    /**
     * The value as int: numbers by intValue, text trimmed and parsed (a decimal is cut to its
     * integer part); def when it is not a number.
     */
    public static int toInt(Object o, int def) {
        // Numbers narrow by their own intValue, so 3.9 gives 3 and a long beyond the int range
        // wraps.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o == null) {
            return def;
        }
        String s = o.toString().trim();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            try {
                // Decimal text falls back here: " 3.9 " gives 3 and "-3.9" gives -3, and the cast
                // saturates, so "1e20" gives Integer.MAX_VALUE; "NaN" and "Infinity" give def.
                double d = Double.parseDouble(s);
                return Double.isNaN(d) || Double.isInfinite(d) ? def : (int) d;
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    /**
     * True for Boolean true, the text "true" in any case, or a non-zero number or numeric text.
     */
    public static boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        if (o == null) {
            return false;
        }
        String s = o.toString().trim();
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        try {
            // Numeric text counts by its value, so "0.0" is false and "2" is true; any other text,
            // such as "yes", is false.
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
