/*
 * Declares one static native method taking a config path, key, version and environment, returning
 * a boolean.
 */
package com.welbezo.bugtale.agent.codec.p;

public class PANCC {
    public static native boolean a(final String configFilePath,
                                   final String configXmlKey,
                                   final String version,
                                   final int environment);
}
