/*
 * Wraps every method in a TryFinallyMethodVisitor. For classes compiled by Scala, detected by a
 * class attribute named Scala, its finally hooks are turned off.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.Attribute;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ScalaAwareClassVisitor extends ClassVisitor {

    private final IC classInfo;
    /**
     * ASM's ClassReader reports class attributes before any field or method, so this flag is
     * settled before visitMethod reads it.
     */
    private boolean notScala = true;

    public ScalaAwareClassVisitor(ClassVisitor parent, IC classInfo)
    {
        super(Opcodes.ASM9, parent);
        this.classInfo = classInfo;
    }

    @Override
    public final void visitAttribute(Attribute attr) {
        if (attr.type.equals("Scala")) {
            notScala = false;
        }
        super.visitAttribute(attr);
    }

    @Override
    public final MethodVisitor visitMethod(int access,
                                           String name, String desc,
                                           String signature, String[] exceptions)
    {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) {
            return null;
        }

        IM methodInfo = classInfo.getMethod(name, desc);

        // notScala becomes finallyEnabled; catch handlers are still hooked in Scala classes.
        return new TryFinallyMethodVisitor(mv, notScala, methodInfo);
    }
}
