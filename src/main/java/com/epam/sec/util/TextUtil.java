package com.epam.sec.util;

import android.text.Html;
import android.text.TextUtils;

import java.util.regex.Pattern;

public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Splits on the literal delimiter; elements are not trimmed. Null or empty input gives null.
     * Example: ("Java, Mobile", ", ") gives {"Java", "Mobile"}.
     */
    public static String[] strToArray(String str, String delim) {
        // Empty input gives null, not an empty array, so callers must check for null before
        // iterating.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // Pattern.quote makes delimiters such as "." or "|" split literally rather than as a
        // regex. String.split drops trailing empty elements.
        return str.split(Pattern.quote(delim));
    }

    /**
     * Joins with the delimiter between elements only.
     */
    public static String arrayToStr(String[] arr, String delim) {
        if (arr == null) {
            return null;
        }
        return TextUtils.join(delim, arr);
    }

    /**
     * Strips tags and decodes entities into trimmed plain text. Null or empty input is returned as
     * is.
     */
    @SuppressWarnings("deprecation")
    public static String removeHtml(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        return Html.fromHtml(s).toString().trim();
    }
}
