package com.lorsatia.tbird.core.common.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public final class StringUtils {
    private static Pattern controlCharPattern;

    /**
     * Null and "" both count as empty.
     */
    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean equalsNullSafe(String str1, String str2) {
        if (str1 == null) return str2 == null;
        return str1.equals(str2);
    }

    /**
     * An empty string returns true. Character.isDigit also accepts non-ASCII digits, so such
     * strings are not guaranteed to parse as int.
     */
    public static boolean isNumeric(String str) {
        if (str == null) return false;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null, not "", for a null iterable.
     */
    public static String join(Iterable<?> iter, CharSequence separator) {
        if (iter == null) return null;
        return TextUtils.join(separator, iter);
    }

    public static boolean equalsIgnoreCaseNullSafe(String str1, String str2) {
        if (str1 == null) return str2 == null;
        return str1.equalsIgnoreCase(str2);
    }

    /** The first n characters, or the whole string if it is shorter; null stays null. */
    public static String left(String str, int n) {
        if (str == null || str.length() <= n) return str;
        return str.substring(0, Math.max(0, n));
    }

    /** The last forty characters, or the whole string if it is shorter; null stays null. */
    public static String lastFortyChars(String str) {
        if (str == null || str.length() <= 40) return str;
        return str.substring(str.length() - 40);
    }

    /** str repeated n times; "" when n is 0 or less. */
    public static String repeat(String str, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(str);
        return sb.toString();
    }

    public static String stripControlChars(String str) {
        // Null and "" are returned unchanged.
        return isNotEmpty(str) ? getControlCharPattern().matcher(str).replaceAll("") : str;
    }

    /**
     * Compiled lazily and without a lock; if two threads race, both may compile the pattern, which
     * gives the same result either way.
     */
    private static Pattern getControlCharPattern() {
        if (controlCharPattern == null) {
            controlCharPattern = Pattern.compile("\\p{C}"); // "\p{C}" matches all "Other" Unicode characters
        }
        return controlCharPattern;
    }
}
