/*
 * Checks whether a loaded class has the same field layout as a list of FieldInfo entries.
 * reflectFields loads the class, walks it and every superclass, and records each declared field
 * with its name, descriptor, static flag and Unsafe offset, using 0 for static fields. matches
 * sorts both lists and compares them in one merge pass.
 */
package com.welbezo.bugtale.agent.reflect;

import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.misc.Unsafe;

public class ClassFieldMatcher {

    /**
     * Return true iff the given class is defined by the given field info.
     * This works by loading the class, inspecting its fields, and comparing them
     * to the given info.
     */
    public static boolean matches(String className, List fields) {
        List cfields;
        // A class that cannot be found, or that has a different number of fields, fails at once.
        if ((cfields = reflectFields(className.replace('/', '.'))) == null || cfields.size() != fields.size()) {
            return false;
        }
        Collections.sort(cfields);
        // Sorting puts both lists in offset order, then by name and descriptor; the caller's list
        // is sorted in place.
        Collections.sort(fields);
        int byteIndex = 0, clfIndex = 0;
        while (byteIndex < fields.size() && clfIndex < cfields.size()) {
            FieldInfo bytefi = (FieldInfo) fields.get(byteIndex);
            FieldInfo clffi = (FieldInfo) cfields.get(clfIndex);
            int o;
            // order compares offsets only, so e holds only when the offsets match and the entries
            // are equal. A given field with a smaller offset is skipped, while a class field with
            // nothing equal at its offset fails the match.
            boolean e = (o = bytefi.order(clffi)) == 0 && bytefi.equals(clffi);
            boolean nb = o <= 0;
            boolean nc = o >= 0;
            if (nc && !e) {
                return false;
            }
            if (nb) {
                ++byteIndex;
            }
            if (nc) {
                ++clfIndex;
            }
        }
        if (clfIndex != cfields.size()) {
            return false;
        }

        return true;
    }

    private static List reflectFields(String className) {
        ArrayList<FieldInfo> lst = new ArrayList<FieldInfo>();
        try {
            Class c = Class.forName(className);
            ArrayList<Class> classes = new ArrayList<Class>();
            Unsafe unsafe = UnsafeUtil.get();
            for (;; classes.add(c), c = c.getSuperclass()) {
                if (c == null) {
                    break;
                }
            }
            for (int ci = classes.size() - 1; ci >= 0; --ci) {
                for (Field f : classes.get(ci).getDeclaredFields()) {
                    long offset = 0;
                    if (!Modifier.isStatic(f.getModifiers())) {
                        offset = unsafe.objectFieldOffset(f);
                    }
                    lst.add(new FieldInfo(f.getName(), Type.getDescriptor(f.getType()), Modifier.isStatic(f.getModifiers()), offset));
                }
            }
        } catch (ClassNotFoundException cnfe) {
            return null;
        }

        return lst;
    }
}
