/*
 * Reads META-INF/MANIFEST.MF through the object's own getResourceAsStream(String) and extracts one
 * attribute with JMP.EFAV and DNE.DNA. When that attribute is non-empty, it sets dnf and passes
 * the value to the native udn. dnwf sets dnf directly, and sm is a shared concurrent map exposed
 * with its field name and descriptor.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.a.j.DNE;
import com.welbezo.bugtale.agent.a.j.JMP;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.jar.Manifest;

public class RO {
    
    public static final String DNF_FIELD_NAME = "dnf";
    public static final String DNF_FIELD_DESC = "Z";
    public static boolean dnf = false;
    
    public static final String SM_FIELD_NAME = "sm";
    public static final String SM_FIELD_DESC = "Ljava/util/concurrent/ConcurrentMap;";
    public static ConcurrentMap sm = new ConcurrentHashMap();
    
    public static final String H_METHOD_NAME = "h";
    public static final String H_METHOD_DESC = "(Ljava/lang/Object;)V";

    public static void dnwf() {
        dnf = true;
    }

    public static native void udn(String manifestValue);

    public static void h(Object param) {
        if (param == null) {
            return;
        }

        InputStream is = null;

        try {
            Class cls = param.getClass();
            // getDeclaredMethod finds only methods declared on param's exact class, not inherited
            // ones, and throws when none matches; the catch absorbs that.
            Method getResourceAsStream = cls.getDeclaredMethod("getResourceAsStream", String.class);

            if (getResourceAsStream == null) {
                return;
            }

            Object ret = getResourceAsStream.invoke(param, "META-INF/MANIFEST.MF");

            // A null or non-stream result ends the method without error.
            if (!(ret instanceof InputStream)) {
                return;
            }

            is = (InputStream)ret;

            Manifest manifest = new Manifest(is);
            List<Manifest> manifests = Collections.singletonList(manifest);
            String key = JMP.EFAV(manifests, DNE.DNA);

            if (key == null || key.isEmpty()) {
                return;
            }

            // dnf is set before the native call, so it stays true even if udn throws.
            dnf = true;

            udn(key);
        } catch (Throwable t) {
        } finally {
            // Once opened, the stream is closed in finally on every path, and close errors are
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }
    }
}
