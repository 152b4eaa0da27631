/*
 * Injects a per-method frame id and rewrites static marker calls around it. At method entry
 * visitCode stores the id in a new local: an int from LTF.gCF under TT.config.lM, otherwise an
 * Object from Frame.getCurrentSerial. The local's scope runs from startLabel2 to endLabel, which
 * visitEnd places. After that, each INVOKESTATIC on the CHM4RK3R owner becomes a load of the
 * local, each one on the DPM4RK3R owner is removed, and all other calls pass through unchanged.
 * visitMaxs reserves extra stack for the inserted values.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.runtime.hooks.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.runtime.hooks.v2.DPM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class FrameMethodVisitor extends LocalsTrackingVisitor {
    public FrameMethodVisitor(
            final MethodVisitor mv,
            final int access,
            final String owner,
            final String name,
            final String desc,
            final String superName,
            final boolean logFrames,
            final IM methodInfo) {
        super(mv, access, owner, name, desc, superName, logFrames, methodInfo);
        this.startLabel2 = new Label();
        this.endLabel = new Label();
        // Both labels are registered with the parent before the local is declared against them as
        // its scope bounds.
        this.addLabel(this.startLabel2);
        this.addLabel(this.endLabel);
        // Under TT.config.lM the frame is an int; otherwise it is an Object. visitCode and
        // visitMethodInsn must use the matching load and store opcodes: ISTORE/ILOAD or
        // ASTORE/ALOAD.
        if (TT.config.lM) {
            this.frameIdLocal = this.addLocal("$$_OO_f", "I", null, this.startLabel2, this.endLabel);
        } else {
            this.frameIdLocal = this.addLocal("$$_OO_f", "Ljava/lang/Object;", null, this.startLabel2, this.endLabel);
        }

    }

    @Override
    public final void visitCode() {
        super.visitCode();
        if (TT.config.lM) {
            // Emitted through super, so this inserted call never goes through this class's own
            // visitMethodInsn marker check.
            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/LTF", "gCF", "()I", false);
            // The id is stored before startLabel2 is placed, so the local's declared range starts
            // only once it holds a value.
            super.visitMappedVarInsn(Opcodes.ISTORE, this.frameIdLocal);
        } else {
            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/runtime/hooks/v2/Frame", "getCurrentSerial", "()Ljava/lang/Object;", false);
            super.visitMappedVarInsn(Opcodes.ASTORE, this.frameIdLocal);
        }

        super.visitLabel(this.startLabel2);
    }

    @Override
    public final void visitEnd() {
        // endLabel goes after the last instruction of the body so the frame id local stays in
        // scope to the very end.
        super.visitLabel(this.endLabel);
        super.visitEnd();
    }

    @Override
    public final void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor, final boolean isInterface) {
        // Only INVOKESTATIC is matched; any other opcode aimed at a marker owner is forwarded as
        // it stands.
        if (opcode == Opcodes.INVOKESTATIC && isCtxOwner(owner)) {
            // the marker call is replaced by a load of the current frame
            if (TT.config.lM) {
                // The static marker call becomes an ILOAD of the frame id. Under TT.config.lH an
                // ICONST_0 follows, so two ints are left on the stack in place of the call.
                super.visitMappedVarInsn(Opcodes.ILOAD, this.frameIdLocal);
                if (TT.config.lH) {
                    super.visitInsn(Opcodes.ICONST_0);
                }
            } else {
                super.visitMappedVarInsn(Opcodes.ALOAD, this.frameIdLocal);
            }

        } else if (opcode == Opcodes.INVOKESTATIC && isPopOwner(owner)) {
            // the marker call is dropped
        } else {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
    }

    private static boolean isCtxOwner(final String owner) {
        // A compareTo result of zero means the two strings are equal; owner must not be null.
        if (owner.compareTo(CHM4RK3R.INTERNAL_NAME) == 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isPopOwner(final String owner) {
        if (owner.compareTo(DPM4RK3R.INTERNAL_NAME) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void visitMaxs(final int maxStack, final int maxLocals) {
        // Asks localsProvider for room for 3 more operand-stack entries, then forwards the
        // original maxima.
        this.localsProvider.ensureStackAddition(3);
        super.visitMaxs(maxStack, maxLocals);
    }

    private final Label startLabel2;
    private final Label endLabel;
    /**
     * Local index returned by addLocal, typed int or Object to match TT.config.lM; every replaced
     * marker call reads it.
     */
    private final int frameIdLocal;
}
