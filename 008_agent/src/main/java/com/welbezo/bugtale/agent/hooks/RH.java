package com.welbezo.bugtale.agent.hooks;

public class RH {
    /**
     * Reports an HTTP error a servlet response sent (status 400 and above) to the native host.
     */
    public static native void h(int status, String message);
}
