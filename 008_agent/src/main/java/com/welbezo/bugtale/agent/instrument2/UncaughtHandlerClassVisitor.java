package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.HandlerStubs;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IC;

/**
 * For java/lang/Thread: dispatchUncaughtException first hands the exception to
 * HandlerStubs.CHhTU, so the thread's frames are popped and the exception reported before the
 * uncaught handler runs.
 */
public final class UncaughtHandlerClassVisitor extends ClassVisitor {

    public UncaughtHandlerClassVisitor(ClassVisitor cv, IC cache) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null || !name.equals("dispatchUncaughtException") || !desc.equals("(Ljava/lang/Throwable;)V")) {
            return mv;
        }
        return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override
            public void visitCode() {
                super.visitCode();
                super.visitVarInsn(Opcodes.ALOAD, 1);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HandlerStubs.INTERNAL_NAME,
                        HandlerStubs.CH_THREAD_UNCAUGHT_HANDLER_NAME, HandlerStubs.CH_THREAD_UNCAUGHT_HANDLER_DESC, false);
            }
        };
    }
}
