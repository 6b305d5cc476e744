/*
 * Swaps null or empty text for a fallback through the static defaultIfEmpty, which callers also
 * reach through a lazily created singleton.
 */
package com.rentanix.adlib.dravibex.util;

public final class StringHelper {
    private static StringHelper instance = null;

    public static StringHelper getInstance() {
        DravibexLog.logTrace("{");

        if (null == instance) {
            instance = new StringHelper();

        }

        DravibexLog.logTrace("}");
        return instance;
    }

    public static String defaultIfEmpty(String str, String defaultStr) {
        DravibexLog.logTrace("{");

        // null first becomes "" so both cases share one equals check. For example, (null, "x") and
        // ("", "x") give "x", while " " is kept because whitespace is not empty.
        if (str == null) {
            str = "";
        }

        if (str.equals("")) {
            str = defaultStr;
        }

        DravibexLog.logTrace("}");
        return str;
    }
}
