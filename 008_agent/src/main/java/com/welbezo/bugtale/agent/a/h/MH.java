/*
 * Groups native entry points for registering classes, methods and contexts, together with Java
 * wrappers that delegate method data to MethodDataStore. ihm switches ContextKeys to its small
 * limit and then initializes ShutdownHandler.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.instrument2.ContextKeys;
import com.welbezo.bugtale.agent.instrument2.MethodDataStore;
import com.welbezo.bugtale.agent.instrument2.ShutdownHandler;

public class MH {
    public static native long cc(String className, String classLoaderId,
        boolean needSamples);

    public static native int cm(long classId, String className, String methodName,
        String methodDesc, String methodSignature, String injectionKey, Object[] args, int signalCode,
        int signalName, int accountId, int applicationId, long signalRate);

    public static native int cctx(long classId, String methodName, int appId);

    /**
     * cmdh and cmdn create entries from an int handle or a native long id, and gmdh and gmdn read
     * them back.
     */
    public static int cmdh(int methodId) {
        return MethodDataStore.createFromHandle(methodId);
    }

    public static int cmdn(long methodId) {
        return MethodDataStore.createFromNative(methodId);
    }

    public static long[] gmdh(int classId, boolean closeReason, int contextId, long methodId) {
        return MethodDataStore.getHandleData(classId, closeReason, contextId, methodId);
    }

    public static long gmdn(int classId) {
        return MethodDataStore.getNativeData(classId);
    }

    public static void ihm() {
        ContextKeys.useSmallContextLimit();
        ShutdownHandler.init();
    }
}
