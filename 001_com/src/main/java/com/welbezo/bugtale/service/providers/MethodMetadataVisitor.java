/*
 * Reads the int MethodToken element of a method's MethodMetadata annotation during an ASM method
 * visit and exposes it through getMethodToken. Without that annotation or element, the token stays
 * INVALID_TOKEN (-1).
 */
package com.welbezo.bugtale.service.providers;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class MethodMetadataVisitor extends MethodVisitor {
    public static final int INVALID_TOKEN = -1;

    /**
     * Not reset between methods, so a visitor reused for another method keeps the previous token
     * if the new method lacks the annotation.
     */
    protected int methodToken;

    public MethodMetadataVisitor() {
        super(Opcodes.ASM9);

        this.methodToken = INVALID_TOKEN;
    }

    public int getMethodToken() {
        return methodToken;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        if (descriptor.equals("Lcom/welbezo/common/MethodMetadata;")) {
            return new MethodMetadataAnnoationVisitor();
        }

        return null;
    }

    private class MethodMetadataAnnoationVisitor extends AnnotationVisitor {

        public MethodMetadataAnnoationVisitor() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(String name, Object value) {
            if (name.equals("MethodToken") && value instanceof Integer) {
                methodToken = ((Integer) value).intValue();
            }
        }
    }
}
