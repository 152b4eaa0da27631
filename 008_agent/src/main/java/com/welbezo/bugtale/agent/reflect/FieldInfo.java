/*
 * Describes one field by name, descriptor, static flag and memory offset, and orders mainly by
 * offset so that lists sort into layout order.
 */
package com.welbezo.bugtale.agent.reflect;

public class FieldInfo implements Comparable {
    private final String name;
    private final String descriptor;
    private final boolean isStatic;
    private final long offset;

    public FieldInfo(String name, String descriptor, boolean isStatic, long offset) {
        this.name = name;
        this.descriptor = descriptor;
        this.isStatic = isStatic;
        this.offset = offset;
    }

    public int order(FieldInfo other) {
        // Compares offsets only, through their difference narrowed to int; 0 means the same
        // offset.
        return (int) (offset - other.offset);
    }

    public int compareTo(FieldInfo other) {
        int r;
        // Ties on offset fall back to name, then descriptor. ClassFieldMatcher gives every static
        // field offset 0, so static fields sort by name.
        if ((r = (int) (offset - other.offset)) != 0) return r;
        if ((r = name.compareTo(other.name)) != 0) return r;
        if ((r = descriptor.compareTo(other.descriptor)) != 0) return r;
        return r;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || !(that instanceof FieldInfo)) return false;
        FieldInfo f = (FieldInfo) that;
        return (offset == f.offset && isStatic == f.isStatic && name.equals(f.name) && descriptor.equals(f.descriptor));
    }

    @Override
    public int hashCode() {
        return (int) offset;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a FieldInfo throws ClassCastException.
        return compareTo((FieldInfo) o);
    }
}
