package com.welbezo.bugtale.agent.instrument2;

/**
 * The kinds of guarded hook, numbered 1 to KIND_NINE - 1; the host hands one index per kind with
 * each class, kept at kindIndexFor(kind).
 */
public final class AodiKind {

    public static final int KIND_NINE = 9;

    private AodiKind() {
    }

    public static int kindIndexFor(int kind) {
        return kind - 1;
    }
}
