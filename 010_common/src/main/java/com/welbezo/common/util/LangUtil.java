/*
 * Null-tolerant equals and compareTo, plus a shared String comparator that delegates to compareTo.
 */
package com.welbezo.common.util;

import java.util.Comparator;

/**
 * Null-safe comparisons.
 */
public class LangUtil {

    /**
     * A single stateless instance is returned by every naturalComparator call. It sorts null
     * first, so [b, null, a] becomes [null, a, b].
     */
    private static final Comparator<String> NATURAL_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return compareTo(o1, o2);
        }
    };

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        if (a == null) {
            return b == null;
        }

        return a.equals(b);
    }

    /**
     * Natural order, with null before any value.
     */
    public static <T extends Comparable<? super T>> int compareTo(T a, T b) {
        if (a == null) {
            return (b == null) ? 0 : -1;
        }

        // Only a is non-null here, so it sorts after b.
        if (b == null) {
            return 1;
        }

        return a.compareTo(b);
    }

    public static Comparator<String> naturalComparator() {
        return NATURAL_COMPARATOR;
    }
}
