/*
 * Wraps only the loader methods that LoaderMethodFilter picks in a ClassLoaderGuardMethodVisitor
 * and passes every other method through untouched. ASM calls visit before any visitMethod, so the
 * class name stored there is ready when each method is checked.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Injects a {@code Class.forName} guard at the entry of the methods
 * selected by {@link LoaderMethodFilter}, so that names under the
 * configured target package are resolved through {@code Class.forName}
 * with the bootstrap loader.
 */
public final class ClassForNameInjectingVisitor extends ClassVisitor {

    private final boolean injectEnabled;
    private final IC classInfo;
    private String className;

    public ClassForNameInjectingVisitor(ClassVisitor parent, boolean injectEnabled, IC classInfo)
    {
        super(Opcodes.ASM9, parent);
        this.injectEnabled = injectEnabled;
        this.classInfo = classInfo;
    }

    @Override
    public final void visit(int version, int access, String name,
                            String signature, String superName, String[] interfaces)
    {
        super.visit(version, access, name, signature, superName, interfaces);
        // Kept for the LoaderMethodFilter check, which needs the internal name of the owning
        // class.
        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor,
                                           String signature, String[] exceptions)
    {
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // A null visitor means the method is being dropped further down the chain, so there is
        // nothing to wrap.
        if (mv == null) {
            return mv;
        }

        if (!LoaderMethodFilter.isLoaderMethod(className, name, descriptor)) {
            return mv;
        }

        IM methodInfo = classInfo.getMethod(name, descriptor);

        // injectEnabled becomes the guard's useFrames switch, which decides whether a stack map
        // frame is written after the guard.
        return new ClassLoaderGuardMethodVisitor(mv, injectEnabled, methodInfo);
    }
}
