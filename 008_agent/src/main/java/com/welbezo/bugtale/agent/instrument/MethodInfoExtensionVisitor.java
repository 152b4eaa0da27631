package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.logging.HandlerStubs;
import com.welbezo.bugtale.agent.instrument2.MethodInfoClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.runtime.tvm.IM;

/**
 * Wraps the MethodInfoClassVisitor (which is final, so it is wrapped rather than extended) and
 * adds one job: every ATHROW passes the thrown exception to HandlerStubs.EHh first:
 * <pre>
 * DUP
 * INVOKESTATIC HandlerStubs.EHh(Throwable)V
 * ATHROW
 * </pre>
 * EHh is EH.h, the entry point for thrown exceptions; exceptions the JVM throws itself are
 * reported from their constructors instead (ConstructorHashClassVisitor, EHcH). A rethrow of the
 * object a finally handler caught is recognised by EH through pTF$. The call goes through h, which
 * skips a system exception its constructor just reported (its report waits for the catch).
 */
public class MethodInfoExtensionVisitor extends ClassVisitor {

    private static final String INTERNAL_NAME = "com/welbezo/bugtale/agent/instrument/MethodInfoExtensionVisitor";

    private final IC cache;

    public MethodInfoExtensionVisitor(MethodInfoClassVisitor cv, IC cache) {
        super(Opcodes.ASM9, cv);
        this.cache = cache;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) {
            return null;
        }
        final IM methodInfo = cache.getMethod(name, desc);
        return new MethodVisitor(Opcodes.ASM9, mv) {
            // Injected ahead of the ATHROW's pre-instruction event, as TryFinallyMethodVisitor
            // does, so the event stays with the original instruction.
            @Override
            public void visitPreInsn(int opcode, int operand) {
                if (opcode == Opcodes.ATHROW) {
                    super.visitInsn(Opcodes.DUP);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, INTERNAL_NAME,
                            "h", HandlerStubs.EH_EX_HANDLER_DESC, false);
                    // Raises the method's max stack by the duplicated exception.
                    methodInfo.ensureStackAddition(1);
                }
                super.visitPreInsn(opcode, operand);
            }
        };
    }

    /**
     * The emitted throw hook: HandlerStubs.EHh, but not for the very exception whose report is
     * pending on the thread (hPE$, tobj$): its constructor's EHcH reported it, and a second EH.h
     * would flush that report as CH.c(null, true) and lose the catch's.
     */
    public static void h(Throwable t) {
        Thread thread = Thread.currentThread();
        if (!thread.hPE$ || thread.tobj$ != t) {
            HandlerStubs.EHh(t);
        }
    }
}
