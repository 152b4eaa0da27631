/*
 * Holds one parsed descriptor type, its descriptor text and its TypeKind number; MethodFrameLayout
 * builds and reads these entries.
 */
package com.welbezo.bugtale.agent.instrument2;

public final class TypeEntry {
    public final String descriptor;
    private String name;
    public final int kind;

    TypeEntry(String descriptor, String name, int kind) {
        this.descriptor = descriptor;
        this.name = null;
        this.kind = kind;
    }
}
