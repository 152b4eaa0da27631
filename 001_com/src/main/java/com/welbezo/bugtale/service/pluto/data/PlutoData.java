/*
 * Holds one metric sample: name tokens, a pattern, a numeric value and a data type. Its helpers
 * map the type to a statsd suffix, check that every part is present and build a compact log
 * string.
 */
package com.welbezo.bugtale.service.pluto.data;

import com.google.common.base.Strings;
import com.welbezo.bugtale.service.pluto.client.PlutoTokenMap;

public class PlutoData {
    private final PlutoTokenMap nameTokens;
    private final String pattern;
    private final Number value;
    private final PlutoDataType type;

    public PlutoData(PlutoTokenMap nameTokens, String pattern, Number value, PlutoDataType type) {
        this.nameTokens = nameTokens;
        this.pattern = pattern;
        this.value = value;
        this.type = type;
    }

    public PlutoTokenMap getNameTokens() {
        return nameTokens;
    }

    public String getPattern() {
        return pattern;
    }

    public Number getValue() {
        return value;
    }

    /**
     * Maps COUNT, TIME, GAUGE and SET to c, ms, g and s; a null type makes the switch throw.
     */
    public String getStatsdType() {
        switch (type) {
            case COUNT:
                return "c";
            case TIME:
                return "ms";
            case GAUGE:
                return "g";
            case SET:
                return "s";
        }

        // A constant not handled above gets the counter suffix, and the switch statement alone
        // does not prove every path returns.
        return "c";
    }

    public boolean isValid() {
        if (nameTokens != null && value != null && type != null && !Strings.isNullOrEmpty(pattern)) {
            return true;
        }

        return false;
    }

    public String toShortString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Logs sizes rather than contents, e.g. three tokens and a 12-character pattern give [m:
        // 3, p: 12, v: 5, t: c].
        sb.append("m: ").append((nameTokens != null) ? nameTokens.size() : "null").append(", ");
        sb.append("p: ").append((pattern != null) ? pattern.length() : "null").append(", ");
        sb.append("v: ").append((value != null) ? value : "null").append(", ");
        sb.append("t: ").append((type != null) ? getStatsdType() : "null").append("]");

        return sb.toString();
    }
}
