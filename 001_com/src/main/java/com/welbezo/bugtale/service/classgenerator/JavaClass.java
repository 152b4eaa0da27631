/*
 * Holds one class description: version, name, superclass name, access flags, fields, methods and
 * source file. Each is set once in the constructor and read through getters, and the lists are
 * kept as the caller passed them.
 */
package com.welbezo.bugtale.service.classgenerator;

import java.util.List;

public class JavaClass {
    private int version;
    private String name;
    private String superName;
    private int accessFlags;
    private List<JavaField> fields;
    private List<JavaMethod> methods;
    private String sourceFile;

    /**
     * The parameter order differs from the field order. accessFlags comes before superName, and
     * methods before fields, so callers passing same-typed arguments in field order would swap
     * them silently.
     */
    public JavaClass(
            int version,
            String name,
            int accessFlags,
            String superName,
            List<JavaMethod> methods,
            List<JavaField> fields,
            String sourceFile) {
        this.version = version;
        this.name = name;
        this.superName = superName;
        this.accessFlags = accessFlags;
        this.methods = methods;
        this.fields = fields;
        this.sourceFile = sourceFile;
    }

    public List<JavaMethod> getMethods() {
        return methods;
    }

    public String getName() {
        return name;
    }

    public String getSuperName() {
        return superName;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public List<JavaField> getFields() {
        return fields;
    }

    public int getVersion() {
        return version;
    }

    public String getSourceFile() {
        return sourceFile;
    }
}
