package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Replaces the bodies of the factory methods {@code instance()} and
 * {@code leafInstance()} so that they return a new {@code F2} and
 * {@code LF2} instance respectively.
 */
public final class InstanceMethodRewriteVisitor extends ClassVisitor {

    private final IC classInfo;

    public InstanceMethodRewriteVisitor(ClassVisitor parent, IC classInfo)
    {
        super(Opcodes.ASM9, parent);
        this.classInfo = classInfo;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name,
                                           String descriptor, String signature,
                                           String[] exceptions)
    {
        // A null visitor means the method was dropped further down the chain, so there is nothing
        // to rewrite.
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (mv == null) {
            return null;
        }

        IM methodInfo = classInfo.getMethod(name, descriptor);

        // Name and descriptor must both match exactly. Overloads or covariant variants with other
        // descriptors are left unchanged.
        if (name.equals("instance") && descriptor.equals("()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/Frame;")) {
            // F2 must have a no-argument constructor, because the new body calls <init>()V.
            return new NewInstanceBodyVisitor(mv, "com/welbezo/bugtale/agent/runtime/hooks/v2/F2", methodInfo);
        }

        if (name.equals("leafInstance") && descriptor.equals("()Lcom/welbezo/bugtale/agent/runtime/hooks/v2/LeafFrame;")) {
            return new NewInstanceBodyVisitor(mv, "com/welbezo/bugtale/agent/runtime/hooks/v2/LF2", methodInfo);
        }

        return mv;
    }
}
