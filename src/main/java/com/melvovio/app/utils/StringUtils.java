package com.melvovio.app.utils;

import android.text.Html;
import android.text.TextUtils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * "First Last", leaving out a missing part.
     */
    public static String getFullName(String first, String last) {
        return ((isEmpty(first) ? "" : first.trim()) + " " + (isEmpty(last) ? "" : last.trim())).trim();
    }

    /**
     * The upper-case first letters of both names, e.g. "AL" for Ann Lee.
     */
    public static String getInitials(String first, String last) {
        return (initial(first) + initial(last)).toUpperCase();
    }

    private static String initial(String name) {
        return isEmpty(name) ? "" : name.trim().substring(0, 1);
    }

    public static String unescapeHtml(String text) {
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * A question as the server stores it: trimmed, with HTML characters escaped.
     */
    public static String sanitize(String text) {
        return TextUtils.htmlEncode(text.trim());
    }
}
