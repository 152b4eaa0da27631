/*
 * Integer codes 1 to 10 for descriptor type kinds; MethodFrameLayout's switches match on these
 * same raw numbers. values returns a clone, so callers cannot alter the shared array.
 */
package com.welbezo.bugtale.agent.instrument2;

public final class TypeKind {
    public static final int VOID = 1;
    public static final int BOOLEAN = 2;
    public static final int BYTE = 3;
    public static final int CHAR = 4;
    public static final int SHORT = 5;
    public static final int INT = 6;
    public static final int FLOAT = 7;
    public static final int LONG = 8;
    public static final int DOUBLE = 9;
    public static final int OBJECT = 10;

    private static final int[] kinds = new int[] {VOID, BOOLEAN, BYTE, CHAR, SHORT, INT, FLOAT, LONG, DOUBLE, OBJECT};

    private TypeKind() {
    }

    public static int[] values() {
        return (int[]) kinds.clone();
    }
}
