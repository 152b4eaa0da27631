package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.HeaplessInstrumenter;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IC;

/**
 * Watches every method for MethodHandle invoke calls and marks the class once when it has any:
 * through tvmOperations with eNC (and in HeaplessInstrumenter too with cC), otherwise in
 * HeaplessInstrumenter.
 */
public final class MethodHandleListener extends ClassVisitor {

    private final int classId;
    private final IC cache;
    private String className;
    private boolean reported;

    public MethodHandleListener(ClassVisitor cv, int classId, IC cache) {
        super(Opcodes.ASM9, cv);
        this.classId = classId;
        this.cache = cache;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) {
            return null;
        }
        return new MethodHandleCallVisitor(mv, this, cache.getMethod(name, desc));
    }

    public final void onMethodHandleInvoke() {
        if (reported) {
            return;
        }
        reported = true;
        if (TT.config.eNC) {
            TT.tvmOperations.setClassHasInvokeCalls(classId, className);
        }
        if (!TT.config.eNC || TT.config.cC) {
            HeaplessInstrumenter.setClassHasMethodHandleInvokeCalls();
        }
    }
}
