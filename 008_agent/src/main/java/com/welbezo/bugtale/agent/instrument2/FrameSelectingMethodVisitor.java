package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IM;

import java.util.HashMap;

/**
 * First-pass visitor of a method with a frame id. It passes everything on unchanged, fills the
 * locals table of the frame it picks and stores that frame in frameMap under its key. The leaf
 * frame is picked when there is one and the method calls no other method; otherwise frame.
 * Instructions are counted from 0, so a label's offset is the index of the next instruction.
 */
public final class FrameSelectingMethodVisitor extends MethodVisitor {
    private final HashMap frameMap;
    private final AbstractFrame frame;
    private final FullFrame leafFrame;
    private boolean callsMethods;

    public FrameSelectingMethodVisitor(MethodVisitor scanner, HashMap frameMap, AbstractFrame frame, FullFrame leafFrame,
                                       HashMap diagnostics, IM methodInfo) {
        super(Opcodes.ASM9, scanner);
        this.frameMap = frameMap;
        this.frame = frame;
        this.leafFrame = leafFrame;
    }

    private AbstractFrame selected() {
        return (leafFrame != null && !callsMethods) ? leafFrame : frame;
    }

    @Override
    public final void visitPreInsn(int opcode, int offset) {
        super.visitPreInsn(opcode, offset);
        frame.getLocalsHelper().advanceFrame();
        if (leafFrame != null) {
            leafFrame.getLocalsHelper().advanceFrame();
        }
    }

    @Override
    public final void visitLabel(Label label) {
        super.visitLabel(label);
        frame.getLocalsHelper().markLabel(label);
        if (leafFrame != null) {
            leafFrame.getLocalsHelper().markLabel(label);
        }
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        callsMethods = true;
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    public final void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        callsMethods = true;
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    /**
     * Local variables come after all instructions, so whether the method calls others is known. A lite frame tracks
     * their hashes only under TT.config.lH, which declares the local they are stored in.
     */
    @Override
    public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        super.visitLocalVariable(name, desc, signature, start, end, index);
        selected().getLocalsHelper().addLocalTracked(name, desc, start, end, index, index, TT.config.lH);
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack, maxLocals);
        selected().getLocalsHelper().updateMaxLocals(maxLocals);
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
        AbstractFrame chosen = selected();
        frameMap.put(chosen.getKey(), chosen);
    }
}
