package com.velnovel.android.mdm.client.common.utils;

import android.text.format.DateFormat;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Date Format Cache class that reduces time-of-day and date formatting times
 * 
 */
public final class DateFormatCache {

    private static final char[] DATE_FIELDS = { 'y', 'M', 'd', 'E' };
    private static final char[] TIME_FIELDS = { 'h', 'm', 's', 'S', 'z' };

    private static final Pattern NON_BASIC_LATIN = Pattern.compile("[^\\p{InBasic_Latin}]+?");
    private static final Pattern PUNCTUATION = Pattern.compile("[\\p{P}]+?");
    private static final Pattern PREFIXED_PUNCTUATION = Pattern.compile("^" + PUNCTUATION.pattern());
    private static final Pattern QUOTED = Pattern.compile("'.+?'");
    private static final Pattern PREFIXED_QUOTED = Pattern.compile("^" + QUOTED.pattern());
    private static final Pattern MULTI_SPACE = Pattern.compile("\\p{Z}{2,}");
    private static final Pattern PARENTHESIZED = Pattern.compile("\\(.+?\\)");
    private static Comparator<Object> comparator = null;

    private static Hashtable<String, Format> formatCache = new Hashtable<String, Format>();

    /**
     * Get a SimpleDateFormat object for the specified format and locale.
     * 
     * @param format
     *            A skeleton format string as accepted by getBestDateTimePattern.
     * @param locale
     *            The {@link Locale} for which to output the date.
     * @return Format An instance of SimpleDateFormat for the specified format
     *         string and locale.
     */
    public static Format getFormat(String format, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // The key combines locale and skeleton, e.g. "en_US|yMMMd". The same skeleton is cached
        // separately per locale.
        String key = String.format("%s|%s", locale.toString(), format);
        // The shared SimpleDateFormat instances are not thread-safe. The Hashtable guards only the
        // map, not formatting.
        Format fmt = formatCache.get(key);
        if (fmt == null) {
            // The input format string might be a best-effort format;
            // use getBestDateTimePattern to determine the corresponding
            // "hard" format string to pass to SimpleDateFormat
            String hardFormat = DateFormat.getBestDateTimePattern(locale, format);
            // Matches only the exact SIMPLIFIED_CHINESE locale; other Chinese variants keep their
            // own symbols.
            if (locale.equals(Locale.SIMPLIFIED_CHINESE) && hardFormat.startsWith("a")) {
                // simplified chinese patterns starting with am/pm use traditional chinese symbols
                fmt = new SimpleDateFormat(hardFormat, Locale.TRADITIONAL_CHINESE);
            } else {
                fmt = new SimpleDateFormat(hardFormat, locale);
            }
            formatCache.put(key, fmt);
        }
        return fmt;
    }

    /**
     * Get a SimpleDateFormat object for the specified format and default
     * locale.
     * 
     * @param format
     *            A skeleton format string as accepted by getBestDateTimePattern.
     * @return Format An instance of SimpleDateFormat for the specified format
     *         string and default locale.
     */
    public static Format getFormat(String format) {
        return getFormat(format, Locale.getDefault());
    }

}
