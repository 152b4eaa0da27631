/*
 * Class visitor that passes a class through the string-converting base and records its package and
 * the descriptors of every method under each name. It also rewrites the source file name through
 * JavaUtil.extractResourceExtension. The recorded state persists across classes until reset is
 * called.
 */
package com.welbezo.common.sanitizer.visitors;

import com.welbezo.common.stringconvertion.visitors.StringConverterClassVisitor;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

public class SanitizerClassVisitor extends StringConverterClassVisitor {

    private String packageName;

    private final Map<String, List<String>> methodDescriptorsMap = new HashMap<>();

    public SanitizerClassVisitor(ClassVisitor cv, SimpleStringConverter stringConverter) {
        super(cv, stringConverter);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Example: internal name a/b/C gives package a/b; a name with no slash leaves packageName
        // as it was, which is null after reset.
        final int index = name.lastIndexOf('/');
        if (index >= 0) {
            packageName = name.substring(0, index);
        }
    }

    @Override
    public void visitSource(String source, String debug) {
        // A null source is passed on as null, so extractResourceExtension only ever receives
        // non-null names.
        if (source != null) {
            super.visitSource(JavaUtil.extractResourceExtension(source), debug);
        } else {
            super.visitSource(source, debug);
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Overloads share one list, and visiting the same name and descriptor twice records it
        // twice.
        List<String> methodOverloads = methodDescriptorsMap.get(name);
        if (methodOverloads == null) {
            methodOverloads = new ArrayList<>();
            methodDescriptorsMap.put(name, methodOverloads);
        }
        methodOverloads.add(desc);
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    public void reset() {
        packageName = null;
        methodDescriptorsMap.clear();
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the live map, so it changes with later visits and is emptied by reset.
     */
    public Map<String, List<String>> getMethodDescriptorsMap() {
        return methodDescriptorsMap;
    }
}
