/*
 * Unboxes an Integer with a fallback: defNull(null, 5) gives 5.
 */
package com.renribex.fts.utils;

public class NullDefTool {

    public static int defNull(Integer value, int def) {
        return value == null ? def : value;
    }
}
