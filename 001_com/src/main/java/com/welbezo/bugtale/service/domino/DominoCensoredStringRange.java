package com.welbezo.bugtale.service.domino;

/**
 * A range of chars [start, end) of a string that a named censoring pattern matched.
 */
public class DominoCensoredStringRange {
    private final String name;
    private final int start;
    private final int end;

    public DominoCensoredStringRange(String name, int start, int end) {
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return name + "[" + start + ", " + end + ")";
    }
}
