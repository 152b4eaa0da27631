/*
 * Declares two native methods, h and cpf, with name and descriptor strings that match their
 * signatures; neither method has a Java body.
 */
package com.welbezo.bugtale.agent.a.h;

public class XH {
    public static final String H_METHOD_NAME = "h";
    public static final String H_METHOD_DESC =
        "(Ljava/lang/Object;ILjava/lang/Object;)Ljava/lang/String;";

    public static final String CPF_METHOD_NAME = "cpf";
    public static final String CPF_METHOD_DESC =
        "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V";

    public static native String h(Object obj, int flags, Object fmt);

    public static native void cpf(String key, Object value, String source, String separator);
}
