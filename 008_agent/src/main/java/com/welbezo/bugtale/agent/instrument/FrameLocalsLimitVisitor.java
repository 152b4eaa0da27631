package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IC;

/**
 * Rewrites FLC's ten "()I" getters so each returns its configured locals count: gFOL, gFIL, gFLL,
 * gFFL and gFDL the frame's object, int, long, float and double locals, and the gLF* ones the
 * leaf frame's.
 */
public class FrameLocalsLimitVisitor extends ClassVisitor {

    private static final String[] GETTERS = {
        "gFOL", "gFIL", "gFLL", "gFFL", "gFDL", "gLFOL", "gLFIL", "gLFLL", "gLFFL", "gLFDL"
    };

    private final int[] limits;

    public FrameLocalsLimitVisitor(ClassVisitor cv, int fOl, int fIl, int fLl, int fFl, int fDl,
                                   int lfOl, int lfIl, int lfLl, int lfFl, int lfDl, IC cache) {
        super(Opcodes.ASM9, cv);
        this.limits = new int[] {fOl, fIl, fLl, fFl, fDl, lfOl, lfIl, lfLl, lfFl, lfDl};
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null || !desc.equals("()I")) {
            return mv;
        }
        for (int i = 0; i < GETTERS.length; i++) {
            if (GETTERS[i].equals(name)) {
                final int limit = limits[i];
                // No delegate: the original body is dropped and only the new one is written.
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitCode() {
                        mv.visitCode();
                        mv.visitLdcInsn(Integer.valueOf(limit));
                        mv.visitInsn(Opcodes.IRETURN);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        mv.visitMaxs(1, 0);
                    }

                    @Override
                    public void visitEnd() {
                        mv.visitEnd();
                    }
                };
            }
        }
        return mv;
    }
}
