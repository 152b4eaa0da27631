package com.welbezo.bugtale.agent.instrument2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the class holding a frame's generated "$m"/"$dm" methods and the suffix of their names.
 * A frame whose holder was not generated has no class (null); callers then emit no call.
 */
public final class FrameFinder {

    private static final ConcurrentHashMap holders = new ConcurrentHashMap();

    private FrameFinder() {
    }

    public static String getHolderClass(long frameId) {
        return (String) holders.get(Long.valueOf(frameId));
    }

    public static String getMethodSuffix(long frameId) {
        return Long.toString(frameId);
    }

    public static String getFrameClassName(long frameId) {
        return getHolderClass(frameId);
    }

    public static String getFrameMethodSuffix(long frameId) {
        return getMethodSuffix(frameId);
    }
}
