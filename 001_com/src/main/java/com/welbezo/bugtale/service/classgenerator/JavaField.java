/*
 * Holds a field's name, desc string and access flags, set once through the constructor.
 */
package com.welbezo.bugtale.service.classgenerator;

public class JavaField {
    private String name;
    private String desc;
    private int accessFlags;

    public JavaField(String name, String desc, int accessFlags) {
        this.name = name;
        this.desc = desc;
        this.accessFlags = accessFlags;
    }
}
