package com.welbezo.common.util.string;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class StringUtil {

    private static final String ELLIPSIS = "...";
    private static final String[] FILE_SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

    /**
     * True for a non-null, non-empty string.
     */
    public static boolean isSafe(String s) {
        return (s != null) && (!s.isEmpty());
    }

    /**
     * The first value when it is non-empty, else the second.
     */
    public static String nonEmpty(String value, String fallback) {
        return isSafe(value) ? value : fallback;
    }

    /**
     * Null gives "".
     */
    public static String safeString(String s) {
        return safeString(s, "");
    }

    public static String safeString(String s, String defaultValue) {
        return (s == null) ? defaultValue : s;
    }

    /**
     * Null gives "".
     */
    public static String safeToString(Object o) {
        return safeToString(o, "");
    }

    public static String safeToString(Object o, String defaultValue) {
        return (o == null) ? defaultValue : o.toString();
    }

    public static String join(String delimiter, String... parts) {
        return join(delimiter, Arrays.asList(parts));
    }

    /**
     * The elements' string forms with the delimiter between each two.
     */
    public static String join(String delimiter, Collection<?> parts) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> iterator = parts.iterator();

        while (iterator.hasNext()) {
            sb.append(iterator.next());

            if (iterator.hasNext()) {
                sb.append(delimiter);
            }
        }

        return sb.toString();
    }

    /**
     * Null or empty input gives an empty list; otherwise the parts between delimiters, empty parts
     * left out.
     */
    public static List<String> safeSplit(String s, String delimiter) {
        List<String> result = new ArrayList<String>();

        if (!isSafe(s)) {
            return result;
        }

        int start = 0;

        while (start <= s.length()) {
            int end = s.indexOf(delimiter, start);

            if (end == -1) {
                end = s.length();
            }

            if (end > start) {
                result.add(s.substring(start, end));
            }

            start = end + delimiter.length();
        }

        return result;
    }

    /**
     * Pads with spaces on the right to the given length; longer strings are kept whole.
     */
    public static String padRight(String s, int length) {
        StringBuilder sb = new StringBuilder(s);

        while (sb.length() < length) {
            sb.append(' ');
        }

        return sb.toString();
    }

    /**
     * Pads with spaces on the left to the given length; longer strings are kept whole.
     */
    public static String padLeft(String s, int length) {
        StringBuilder sb = new StringBuilder();

        for (int i = s.length(); i < length; i++) {
            sb.append(' ');
        }

        return sb.append(s).toString();
    }

    /**
     * Replaces every occurrence of target in the builder, left to right.
     */
    public static void replace(StringBuilder builder, String target, String replacement) {
        int index = builder.indexOf(target);

        while (index != -1) {
            builder.replace(index, index + target.length(), replacement);
            index = builder.indexOf(target, index + replacement.length());
        }
    }

    /**
     * Drops one trailing occurrence of the suffix, if there is one.
     */
    public static String removeIfTrailing(String s, String suffix) {
        if ((s != null) && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }

        return s;
    }

    /**
     * 1536 gives "1.5 KB"; below 1024 the count of bytes, e.g. "512 B".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " " + FILE_SIZE_UNITS[0];
        }

        double value = size;
        int unit = 0;

        while ((value >= 1024) && (unit < FILE_SIZE_UNITS.length - 1)) {
            value /= 1024;
            unit++;
        }

        return String.format(Locale.US, "%.1f %s", value, FILE_SIZE_UNITS[unit]);
    }

    /**
     * A fraction as a percentage: 0.25 gives "25.0%".
     */
    public static String formatPercentage(double fraction) {
        return String.format(Locale.US, "%.1f%%", fraction * 100);
    }

    /**
     * 1 gives "1 file", any other count "n files".
     */
    public static String formatCountable(long count, String noun) {
        return count + " " + ((count == 1) ? noun : noun + "s");
    }

    public static String ellipsize(String s, int maxLength) {
        return ellipsize(s, maxLength, 0.0);
    }

    /**
     * Shortens a string longer than maxLength to maxLength characters by putting "..." in place of
     * the cut part. tailFraction is the share of the kept characters taken from the end: 0 cuts the
     * end, 0.25 keeps the last quarter.
     */
    public static String ellipsize(String s, int maxLength, double tailFraction) {
        if ((s == null) || (s.length() <= maxLength)) {
            return s;
        }

        int kept = Math.max(0, maxLength - ELLIPSIS.length());
        int tail = (int) (kept * tailFraction);
        int head = kept - tail;

        return s.substring(0, head) + ELLIPSIS + s.substring(s.length() - tail);
    }

    /**
     * Turns each run of whitespace (line breaks included) into one space, and trims the ends.
     */
    public static String squashString(String s) {
        if (s == null) {
            return null;
        }

        return s.trim().replaceAll("\\s+", " ");
    }
}
