package com.welbezo.bugtale.agent.a.logging;

public class AODI {
    /**
     * The host's index for a guarded hook of the given kind; bound once by TT.initNativeMethods.
     */
    public static native int gII(int kind, String className, int methodIndex);
}
