/*
 * Method visitor that keeps a method body's structure but removes its constants and arithmetic
 * detail: grouped opcodes collapse through DemolishorMethodConsts, push and LDC operands become
 * fixed values, and IINC always adds one. When the code length exceeds the limit, the method is
 * nopped. The instruction, switch and frame visits overridden here then pass nothing on, and
 * visitMaxs emits NOPs plus a default return sized by the visitPreInsn count. Annotations other
 * than UnsignedLocals, parameter annotations, annotation defaults and non-standard attributes are
 * dropped.
 */
package com.welbezo.common.sanitizer.visitors;

import com.welbezo.common.stringconvertion.visitors.StringConverterMethodVisitor;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.string.SimpleStringConverter;

import gnu.trove.list.TIntList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemolishorMethodVisitor extends StringConverterMethodVisitor {

    public static final String UNSIGNED_LOCALS_ANNOTATION_NAME = "Lcom/welbezo/common/UnsignedLocals;";

    private static final Logger logger = LoggerFactory.getLogger(DemolishorMethodVisitor.class);

    private final String name;
    private final int returnInsn;
    private final int returnValueInsn;

    /**
     * Set only by visitCodeLength and never cleared.
     */
    private boolean isNoppedMethod;
    /**
     * Counts visitPreInsn calls and sizes the replacement body in visitMaxs.
     */
    private int numInsns;
    private int maxHandledCodeLength;

    public DemolishorMethodVisitor(MethodVisitor mv, SimpleStringConverter stringConverter, String name,
                                   int maxHandledCodeLength) {
        super(mv, stringConverter);
        this.name = name;
        // Both return opcodes are computed up front because visitMaxs emits them for nopped
        // methods.
        this.returnInsn = JavaUtil.getReturnInstruction(name);
        this.returnValueInsn = JavaUtil.getDefaultReturnValueInsn(returnInsn, 0);
        this.isNoppedMethod = false;
        this.numInsns = 0;
        this.maxHandledCodeLength = maxHandledCodeLength;
    }

    /**
     * Example: LMUL is found in the longOps group, whose first entry is LADD, so LADD is returned;
     * an opcode in no group, such as ARETURN, comes back as given.
     */
    private int getSanitizedOpcode(int opcode) {
        if (DemolishorMethodConsts.getOpcodeSanitationMap().containsKey(opcode)) {
            final TIntList sanitizedOpcodeList = DemolishorMethodConsts.getOpcodeSanitationMap().get(opcode);
            // Every opcode of a group is replaced by the first opcode of that group
            return sanitizedOpcodeList.get(0);
        }
        return opcode;
    }

    @Override
    public void visitCodeLength(int length) {
        super.visitCodeLength(length);
        // This must come before the instruction visits, since they check the flag, and anything
        // visited earlier has already been passed on.
        if (length > maxHandledCodeLength) {
            logger.warn("Method {} is too large: {}, turning into nopped method", name, length);
            this.isNoppedMethod = true;
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        if (isNoppedMethod) {
            // Example: 40 counted instructions give 38 NOPs, then the default value push and the
            // return, 40 in all; with fewer than 2 counted, no NOPs are written.
            final int numNops = numInsns - 2; // Keep one for return value and one for return
            for (int i = 0; i < numNops; i++) {
                super.visitInsn(Opcodes.NOP);
            }
            super.visitInsn(returnValueInsn);
            super.visitInsn(returnInsn);
        }
        super.visitMaxs(maxStack, maxLocals);
    }

    @Override
    public void visitPreInsn(int opcode, int length) {
        super.visitPreInsn(opcode, length);
        // Counts every instruction reported here, including those later swallowed in nopped
        // methods.
        numInsns++;
    }

    @Override
    public AnnotationVisitor visitAnnotationDefault() {
        // The shared visitor has no delegate, so default values of annotation methods are dropped.
        return DemolishorAnnotationVisitor.instance;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        if (UNSIGNED_LOCALS_ANNOTATION_NAME.equals(desc)) {
            return super.visitAnnotation(desc, visible);
        }
        return DemolishorAnnotationVisitor.instance;
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
        return DemolishorAnnotationVisitor.instance;
    }

    @Override
    public void visitAttribute(Attribute attr) {
        //NO-OP
    }

    @Override
    public void visitInsn(final int opcode) {
        if (isNoppedMethod) {
            return;
        }
        final int sanitizedOpcode = getSanitizedOpcode(opcode);
        super.visitInsn(sanitizedOpcode);
    }

    @Override
    public void visitIntInsn(final int opcode, int operand) {
        if (isNoppedMethod) {
            return;
        }
        if (opcode == Opcodes.BIPUSH) {
            // Both push forms keep their opcode but always push the type's maximum, 127 or 32767;
            // the remaining opcode, NEWARRAY, keeps its operand because it selects the array
            // element type.
            super.visitIntInsn(opcode, Byte.MAX_VALUE);
        } else if (opcode == Opcodes.SIPUSH) {
            super.visitIntInsn(opcode, Short.MAX_VALUE);
        } else {
            super.visitIntInsn(opcode, operand);
        }
    }

    @Override
    public void visitJumpInsn(int opcode, Label to) {
        if (isNoppedMethod) {
            return;
        }
        final int sanitizedOpcode = getSanitizedOpcode(opcode);
        super.visitJumpInsn(sanitizedOpcode, to);
    }

    @Override
    public void visitLdcInsn(Object cst) {
        if (isNoppedMethod) {
            return;
        }
        Object newCst = null;
        if (cst instanceof Integer) {
            // Integers, floats, longs, doubles and strings keep their kind, so the pushed type is
            // unchanged; these values match those DemolishorClassVisitor registers before the
            // class header.
            newCst = 0;
        } else if (cst instanceof Double) {
            newCst = 0d;
        } else if (cst instanceof Float) {
            newCst = 0f;
        } else if (cst instanceof Long) {
            newCst = 0L;
        } else if (cst instanceof String) {
            newCst = "";
        } else if (cst instanceof Type) {
            newCst = Type.getType(Object.class);
        } else if (cst instanceof Handle) {
            newCst = convertHandle((Handle) cst);
        } else {
            // Any other constant kind, such as a dynamic constant, stops the transformation with
            // its text in the message.
            throw new IllegalStateException(cst.toString());
        }
        super.visitLdcInsn(newCst);
    }

    @Override
    public void visitIincInsn(int var, int increment) {
        if (isNoppedMethod) {
            return;
        }
        // Example: i += 7 in source arrives as increment 7 and is written as an increment of 1.
        super.visitIincInsn(var, 1);
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        if (isNoppedMethod) {
            return;
        }
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        if (isNoppedMethod) {
            return;
        }
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        if (isNoppedMethod) {
            return;
        }
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (isNoppedMethod) {
            return;
        }
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    public void visitTableSwitchInsn(final int min, int max, Label dflt, Label... labels) {
        if (isNoppedMethod) {
            return;
        }
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitTypeInsn(final int opcode, final String type) {
        if (isNoppedMethod) {
            return;
        }
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitVarInsn(final int opcode, final int var) {
        if (isNoppedMethod) {
            return;
        }
        super.visitVarInsn(opcode, var);
    }

    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        // The replacement body is straight-line code, so no frames from the original body are
        // passed on.
        if (isNoppedMethod) {
            return;
        }
        super.visitFrame(type, nLocal, local, nStack, stack);
    }
}
