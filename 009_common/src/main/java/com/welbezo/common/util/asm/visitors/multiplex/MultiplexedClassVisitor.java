/*
 * Fans one stream of class events out to several ASM class visitors, for example so a class can be
 * read once and handled by several passes. Each event runs through the whole list before the
 * caller sends the next, so every child sees events in the caller's order. Field, method and
 * annotation requests collect each child's answer into a new list and wrap it in the matching
 * multiplexer. The same tree of multiplexers then carries the member events down. The children
 * themselves are kept in the caller's list, not a copy.
 */
package com.welbezo.common.util.asm.visitors.multiplex;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.TypePath;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every class event on to each visitor of a list, in list order; the field, method and annotation visitors they return are multiplexed the same way.
 * Null entries of the list are skipped. The list is read on every event, so later changes to it
 * are seen.
 */
public class MultiplexedClassVisitor extends ClassVisitor {

    private final List<ClassVisitor> visitors;

    public MultiplexedClassVisitor(List<ClassVisitor> visitors) {
        // ASM9 is the API level declared to ASM's base class. With no delegate, nothing flows past
        // the listed children.
        super(Opcodes.ASM9);
        this.visitors = visitors;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // A child that throws stops the loop, so the children after it miss this event.
        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visit(version, access, name, signature, superName, interfaces);
            }
        }
    }

    @Override
    public void visitSource(String source, String debug) {
        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitSource(source, debug);
            }
        }
    }

    @Override
    public void visitNestHost(String nestHost) {
        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitNestHost(nestHost);
            }
        }
    }

    @Override
    public void visitOuterClass(String owner, String name, String descriptor) {
        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitOuterClass(owner, name, descriptor);
            }
        }
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        // Each non-null child's answer goes into the list, including null for a child that wants
        // no annotation. The new multiplexer skips those nulls. It is returned even when every
        // answer was null, so the reader still walks the annotation values. With visitors [A,
        // null, B], where A returns a and B returns null, the result wraps [a, null] and only a
        // gets the values.
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitAnnotation(descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitTypeAnnotation(typeRef, typePath, descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public void visitAttribute(Attribute attribute) {
        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitAttribute(attribute);
            }
        }
    }

    @Override
    public void visitNestMember(String nestMember) {
        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitNestMember(nestMember);
            }
        }
    }

    @Override
    public void visitPermittedSubclass(String permittedSubclass) {
        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitPermittedSubclass(permittedSubclass);
            }
        }
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitInnerClass(name, outerName, innerName, access);
            }
        }
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        // Children that skip the field return null, which stays in the list and is passed over
        // later. The list is fresh per field, so fields never share children.
        List<FieldVisitor> results = new ArrayList<FieldVisitor>();

        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitField(access, name, descriptor, signature, value));
            }
        }

        return new MultiplexedFieldVisitor(results);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        List<MethodVisitor> results = new ArrayList<MethodVisitor>();

        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitMethod(access, name, descriptor, signature, exceptions));
            }
        }

        // For example, visitors [A, B] where A returns mA and B returns null give a method
        // multiplexer over [mA, null]. All instruction events of that method then reach mA alone,
        // while B hears nothing until the next class-level event.
        return new MultiplexedMethodVisitor(results);
    }

    @Override
    public void visitEnd() {
        // Ends the class for each child in list order. Member multiplexers returned earlier are
        // ended by their own visitEnd calls.
        for (ClassVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitEnd();
            }
        }
    }
}
