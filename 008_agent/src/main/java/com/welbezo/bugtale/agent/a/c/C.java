package com.welbezo.bugtale.agent.a.c;

public class C {
    /**
     * The hash of a class's bytes, computed by the native host; the instrumentation cache is keyed
     * by it.
     */
    public static native String p(String className, byte[] classBytes);
}
