/*
 * Fans one stream of annotation events out to several ASM annotation visitors. Nested annotations
 * and arrays get a fresh multiplexer over whatever each child returns. The multiplexer class and
 * method visitors in this package hand their annotation results here, so one annotation tree
 * reaches every child that asked for it.
 */
package com.welbezo.common.util.asm.visitors.multiplex;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every annotation event on to each visitor of a list, in list order.
 * Null entries of the list are skipped. The list is read on every event, so later changes to it
 * are seen.
 */
public class MultiplexedAnnotationVisitor extends AnnotationVisitor {

    private final List<AnnotationVisitor> visitors;

    public MultiplexedAnnotationVisitor(List<AnnotationVisitor> visitors) {
        // ASM9 is the API level declared to ASM's base class. No delegate is given, because the
        // children are called directly.
        super(Opcodes.ASM9);
        this.visitors = visitors;
    }

    @Override
    public void visit(String name, Object value) {
        for (AnnotationVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visit(name, value);
            }
        }
    }

    @Override
    public void visitEnum(String name, String descriptor, String value) {
        for (AnnotationVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitEnum(name, descriptor, value);
            }
        }
    }

    @Override
    public AnnotationVisitor visitAnnotation(String name, String descriptor) {
        // The results list lines up one-to-one with the non-null children and keeps their null
        // returns. A child that declines the nested annotation simply drops out of it. The
        // returned multiplexer is never null, so the caller always walks the nested values, even
        // when no child wants them.
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (AnnotationVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitAnnotation(name, descriptor));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public AnnotationVisitor visitArray(String name) {
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (AnnotationVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitArray(name));
            }
        }

        // A fresh list per call means each array gets its own set of children, apart from this
        // one's.
        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public void visitEnd() {
        // Children get visitEnd in list order. If one throws, the ones after it never see the end.
        for (AnnotationVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitEnd();
            }
        }
    }
}
