/*
 * Fans one field's events out to the field visitors that the class multiplexer collected for that
 * field. Annotation requests gather each child's answer, nulls included, into a new annotation
 * multiplexer that carries the nested values. Null children are children that declined the field.
 */
package com.welbezo.common.util.asm.visitors.multiplex;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.TypePath;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every field event on to each visitor of a list, in list order.
 * Null entries of the list are skipped. The list is read on every event, so later changes to it
 * are seen.
 */
public class MultiplexedFieldVisitor extends FieldVisitor {

    private final List<FieldVisitor> visitors;

    public MultiplexedFieldVisitor(List<FieldVisitor> visitors) {
        super(Opcodes.ASM9);
        this.visitors = visitors;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        // A null answer marks a child that wants no annotation; the annotation multiplexer skips
        // it. The multiplexer itself is returned even if every answer is null, so the caller still
        // reads the values.
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (FieldVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitAnnotation(descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (FieldVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitTypeAnnotation(typeRef, typePath, descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public void visitAttribute(Attribute attribute) {
        for (FieldVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitAttribute(attribute);
            }
        }
    }

    @Override
    public void visitEnd() {
        // Children are ended in list order. An exception from one leaves the later ones unended.
        for (FieldVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitEnd();
            }
        }
    }
}
