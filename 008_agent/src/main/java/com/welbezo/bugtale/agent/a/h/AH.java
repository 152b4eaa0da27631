/*
 * Calls a native routine with a method's class, name, descriptor, injection key and arguments,
 * then splits the string it returns into a key and an optional value inside an AHR. Callers read
 * the two public fields of the AHR directly.
 */
package com.welbezo.bugtale.agent.a.h;

public class AH {

    public static AHR h(String className, String methodName, String methodDesc,
        String injectionKey, boolean fullSignature, Object[] args) {
        String result = iH(className, methodName, methodDesc, injectionKey, fullSignature, args);

        // A null or empty native result gives an AHR whose key and value are both null.
        if (result == null || result.isEmpty()) {
            return AHR.empty();
        }

        // The native result holds an optional second part after the "@@@" separator
        int separatorIndex = result.indexOf("@@@");

        // Without the separator, the whole string is the key and the value is null. The split uses
        // the first "@@@", so "k@@@v" gives key "k" and value "v", while "k@@@" gives value "".
        if (separatorIndex < 0) {
            return AHR.of(result, null);
        }

        return AHR.of(result.substring(0, separatorIndex), result.substring(separatorIndex + 3, result.length()));
    }

    public static native String iH(String className, String methodName, String methodDesc,
        String injectionKey, boolean fullSignature, Object[] args);

    public static class AHR {
        public final String key;
        public final String value;

        private AHR(String key, String value) {
            this.key = key;
            this.value = value;
        }

        static AHR empty() {
            return new AHR(null, null);
        }

        static AHR of(String key, String value) {
            return new AHR(key, value);
        }
    }
}
