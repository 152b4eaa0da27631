/*
 * Routes every constructor of the visited class through a ThreadExceptionHookVisitor and hands it
 * a hash of the class's internal name. The hash is computed in visit, which ASM calls before any
 * visitMethod, so it is set by the time constructors are wrapped. Other methods pass through
 * unchanged.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.UniversalHasher;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Injects {@code exh$} hash propagation into {@code <init>} methods, storing
 * a hash of the class name on the current thread and on the constructed
 * throwable.
 */
public final class ConstructorHashClassVisitor extends ClassVisitor {

    private final boolean injectEnabled;
    private final IC classInfo;
    private final boolean guardEnabled;
    /**
     * Boxed Long so it can go to visitLdcInsn, which emits a long constant for it.
     */
    private Long classHash;

    public ConstructorHashClassVisitor(ClassVisitor parent, boolean injectEnabled, IC classInfo, boolean guardEnabled)
    {
        super(Opcodes.ASM9, parent);
        this.injectEnabled = injectEnabled;
        this.classInfo = classInfo;
        this.guardEnabled = guardEnabled;
    }

    @Override
    public final void visit(int version, int access, String name,
                            String signature, String superName, String[] interfaces)
    {
        super.visit(version, access, name, signature, superName, interfaces);
        classHash = UniversalHasher.hash(name);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor,
                                           String signature, String[] exceptions)
    {
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (mv == null) {
            return null;
        }

        // Only constructors match; static initializers are named <clinit> and are skipped.
        if (!name.equals("<init>")) {
            return mv;
        }

        IM methodInfo = classInfo.getMethod(name, descriptor);

        // injectEnabled turns on the EHcH call and guardEnabled the iE$ flag in the hook visitor.
        return new ThreadExceptionHookVisitor(mv,
                classHash, injectEnabled, methodInfo, guardEnabled);
    }
}
