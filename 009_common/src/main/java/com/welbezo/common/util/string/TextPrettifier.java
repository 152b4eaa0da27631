/*
 * Formats raw numbers as short readable strings: byte counts in binary units, microsecond
 * durations, ratios as percentages and large counts in K/M/B notation. Each method is static and
 * keeps no state.
 */
package com.welbezo.common.util.string;

public class TextPrettifier {
    private static final String[] BYTE_UNITS = new String[]{
            "B", "KiB", "MiB", "GiB", "TiB",
    };

    /**
     * Вернуть размер (в байтах) в приятном для чтения виде.
     * Например "70.00 KiB", "24.32 MiB"
     */
    public static String formatByteSize(long bytes) {
        return formatByteSize(bytes, true);
    }

    public static String formatByteSize(long bytes, boolean addUnitSuffix) {
        double size = bytes;
        int unit = 0;
        // Divides by 1024 while the value is at least 1024 and a larger unit exists, so TiB is the
        // cap. For example, 71680 gives 70.00 KiB. Negative values never enter the loop and stay
        // in B.
        for (; size >= 1024 && unit < BYTE_UNITS.length - 1; size /= 1024, unit++) {}
        // String.format uses the default locale, so the decimal separator can differ between
        // machines.
        String result = String.format("%.2f", size);
        if (addUnitSuffix) {
            result += " " + BYTE_UNITS[unit];
        }
        return result;
    }

    public static String formatTimePeriod(long micros) {
        // Each unit is used only below the next threshold, e.g. 90,000,000 us is 90 s, which shows
        // as 1.50 m.
        if (micros < 1000) {
            return String.format("%d us", micros);
        }

        double millis = (double) micros / 1000;
        if (millis < 1000) {
            return String.format("%.2f ms", millis);
        }

        double seconds = millis / 1000;
        if (seconds < 60) {
            return String.format("%.2f s", seconds);
        }

        double minutes = seconds / 60;
        if (minutes < 60) {
            return String.format("%.2f m", minutes);
        }

        double hours = minutes / 60;
        return String.format("%.2f h", hours);
    }

    /**
     * Вернуть процент числа в приятном для чтения виде
     */
    public static String formatPercentage(double num, double den) {
        return formatPercentage(num, den, "N/A");
    }

    public static String formatPercentage(double num, double den, String fallback) {
        // A zero denominator returns the fallback instead of printing Infinity or NaN.
        if (den == 0) {
            return fallback;
        }
        return String.format("%.2f%%", (100 * (num / den)));
    }

    /**
     * Вернуть число в тысчном исчилении:
     * 123 -> 123
     * 123456 -> 123K
     * 123123123 -> 123M
     * 123123123123 -> 123B
     */
    public static String toThousandsNotation(long num) {
        StringBuilder builder = new StringBuilder();
        // Integer division truncates, so 1999 shows as 1K. Zero and negative numbers fall through
        // to plain output.
        if (num > 999999999) {
            builder.append(num / 1000000000).append("B");
        } else if (num > 999999) {
            builder.append(num / 1000000).append("M");
        } else if (num > 999) {
            builder.append(num / 1000).append("K");
        } else {
            builder.append(num);
        }
        return builder.toString();
    }

}
