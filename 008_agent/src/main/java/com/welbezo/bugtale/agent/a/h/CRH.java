/*
 * Declares a native h(long, long) returning String, along with its name and descriptor.
 */
package com.welbezo.bugtale.agent.a.h;

public class CRH {

    public static final String H_METHOD_NAME = "h";
    public static final String H_METHOD_DESC = "(JJ)Ljava/lang/String;";

    public static native String h(long classId, long seq);
}
