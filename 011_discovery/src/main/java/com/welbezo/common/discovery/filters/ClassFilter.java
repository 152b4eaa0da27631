/*
 * Decides whether a class file path passes: a non-null class name or a nonzero class hash lets it
 * through, and otherwise JavaUtil.isClassResourceName judges the path.
 */
package com.welbezo.common.discovery.filters;

import com.welbezo.common.util.JavaUtil;

public class ClassFilter {
    public final boolean passes(String classFilePath) {
        return passes(classFilePath, null);
    }

    /**
     * Assumes the path ends in .class and cuts that many characters off the end, so Foo.class
     * gives Foo.
     */
    protected final String getClassNameFromPath(String classFilePath) {
        return classFilePath.substring(0, classFilePath.length() - ".class".length());
    }

    public boolean passes(String classFilePath, String className) {
        return className != null || JavaUtil.isClassResourceName(classFilePath);
    }

    public boolean passes(String classFilePath, long classHash) {
        return classHash != 0 || JavaUtil.isClassResourceName(classFilePath);
    }
}
