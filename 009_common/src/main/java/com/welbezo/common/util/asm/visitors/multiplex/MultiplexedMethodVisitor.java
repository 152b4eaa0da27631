/*
 * Fans one method's events out to the method visitors that the class multiplexer collected for
 * that method. Each event is handed to every non-null child before the call returns. As a result,
 * each child sees the same instruction order as the caller sends. Annotation requests of every
 * kind build a new annotation multiplexer from the children's answers. Arguments are passed
 * through unchanged, so arrays and Label objects are the same instances for all children.
 */
package com.welbezo.common.util.asm.visitors.multiplex;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.TypePath;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every method event on to each visitor of a list, in list order.
 * Null entries of the list are skipped. The list is read on every event, so later changes to it
 * are seen.
 */
public class MultiplexedMethodVisitor extends MethodVisitor {

    private final List<MethodVisitor> visitors;

    public MultiplexedMethodVisitor(List<MethodVisitor> visitors) {
        // ASM9 is the API level declared to ASM's base class. No delegate is set, so only the
        // listed children are reached.
        super(Opcodes.ASM9);
        this.visitors = visitors;
    }

    @Override
    public void visitParameter(String name, int access) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitParameter(name, access);
            }
        }
    }

    @Override
    public AnnotationVisitor visitAnnotationDefault() {
        // Collects each child's visitor for an annotation method's default value. A child
        // returning null is skipped when the value arrives. The returned multiplexer is never
        // null, so the value is always read.
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitAnnotationDefault());
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitAnnotation(descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitTypeAnnotation(typeRef, typePath, descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitAnnotableParameterCount(parameterCount, visible);
            }
        }
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
        // The parameter index is passed unchanged, so all children count parameters the same way
        // visitAnnotableParameterCount told them.
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitParameterAnnotation(parameter, descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public void visitAttribute(Attribute attribute) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitAttribute(attribute);
            }
        }
    }

    @Override
    public void visitCode() {
        // Code events that follow go out in the order received, because each event reaches all
        // children before the next one is sent.
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitCode();
            }
        }
    }

    @Override
    public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
        // The local and stack arrays are the same objects for every child. If an earlier child
        // changes an entry, a later child sees the change.
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitFrame(type, numLocal, local, numStack, stack);
            }
        }
    }

    @Override
    public void visitInsn(int opcode) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitInsn(opcode);
            }
        }
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitIntInsn(opcode, operand);
            }
        }
    }

    @Override
    public void visitVarInsn(int opcode, int varIndex) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitVarInsn(opcode, varIndex);
            }
        }
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitTypeInsn(opcode, type);
            }
        }
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitFieldInsn(opcode, owner, name, descriptor);
            }
        }
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // The interface flag is forwarded unchanged, so each child emits the same call form as the
        // caller gave.
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            }
        }
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
        // The varargs bootstrap arguments arrive as one array, and that same array goes to each
        // child. A child that alters it affects the children after it.
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
            }
        }
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        // Every child gets the same Label instance for a jump and for the later visitLabel call of
        // that target. This keeps each child's branches tied to its own copy of the code.
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitJumpInsn(opcode, label);
            }
        }
    }

    @Override
    public void visitLabel(Label label) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitLabel(label);
            }
        }
    }

    @Override
    public void visitLdcInsn(Object value) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitLdcInsn(value);
            }
        }
    }

    @Override
    public void visitIincInsn(int varIndex, int increment) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitIincInsn(varIndex, increment);
            }
        }
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        // The labels varargs array is shared by all children. For min 0 and max 2 it holds three
        // labels, one per case, with dflt for anything outside that range.
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitTableSwitchInsn(min, max, dflt, labels);
            }
        }
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        // The keys and labels arrays are passed as they are and pair by index, with labels[i] the
        // target for keys[i].
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitLookupSwitchInsn(dflt, keys, labels);
            }
        }
    }

    @Override
    public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitMultiANewArrayInsn(descriptor, numDimensions);
            }
        }
    }

    @Override
    public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitInsnAnnotation(typeRef, typePath, descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        // Try-catch blocks reach the children in the order received. A child that writes code
        // relies on that order for handler precedence.
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitTryCatchBlock(start, end, handler, type);
            }
        }
    }

    @Override
    public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitTryCatchAnnotation(typeRef, typePath, descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitLocalVariable(name, descriptor, signature, start, end, index);
            }
        }
    }

    @Override
    public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String descriptor, boolean visible) {
        // The start, end and index arrays are shared with every child and line up by position, one
        // range per entry.
        List<AnnotationVisitor> results = new ArrayList<AnnotationVisitor>();

        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                results.add(visitor.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, descriptor, visible));
            }
        }

        return new MultiplexedAnnotationVisitor(results);
    }

    @Override
    public void visitLineNumber(int line, Label start) {
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitLineNumber(line, start);
            }
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // The stack and local sizes go to each child as given, without being recomputed here.
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitMaxs(maxStack, maxLocals);
            }
        }
    }

    @Override
    public void visitEnd() {
        // Ends the method for each child in list order. An exception from one child leaves the
        // later children without their end event.
        for (MethodVisitor visitor : visitors) {
            if (visitor != null) {
                visitor.visitEnd();
            }
        }
    }
}
