/*
 * Field visitor that passes only the UnsignedField annotation to the wrapped visitor. Every other
 * field annotation goes to the shared visitor, which has no delegate, so it is dropped.
 */
package com.welbezo.common.sanitizer.visitors;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public class DemolishorFieldVisitor extends FieldVisitor {

    public static final String UNSIGNED_FIELD_ANNOTATION_NAME = "Lcom/welbezo/common/UnsignedField;";

    public DemolishorFieldVisitor(FieldVisitor fieldVisitor) {
        super(Opcodes.ASM9, fieldVisitor);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        if (UNSIGNED_FIELD_ANNOTATION_NAME.equals(desc)) {
            return super.visitAnnotation(desc, visible);
        }
        return DemolishorAnnotationVisitor.instance;
    }
}
