/*
 * Pairs each prefixed native method with the later method of the same unprefixed name and
 * descriptor, and routes only that method's code through MarkerEndVisitor. The pairing depends on
 * order: the prefixed native method must be visited first, which is the order WrapperClassVisitor
 * writes them in. Each record is removed once it matches, so one native method marks at most one
 * later method.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.info.NPI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

public final class MarkerClassVisitor extends ClassVisitor
{
    private final HashSet markedMethods;
    private final String methodPrefix;

    public MarkerClassVisitor(final ClassWriter writer, final NPI npi)
    {
        super(Opcodes.ASM9, writer);
        markedMethods = new HashSet();
        methodPrefix = npi.gNWP();
    }

    @Override
    public final void visit(final int version, final int access, final String name,
            final String signature, final String superName, final String[] interfaces)
    {
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final MethodVisitor visitMethod(final int access, final String name,
            final String desc, final String signature, final String[] exceptions)
    {
        MethodVisitor mv;

        mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null)
        {
            return null;
        }
        if ((access & Opcodes.ACC_NATIVE) != 0
                && name.startsWith(methodPrefix))
        {
            // remember the wrapper that belongs to this prefixed native method
            final String innerName = name.substring(methodPrefix.length());
            markedMethods.add(innerName + desc);
        }
        else if (!markedMethods.remove(name + desc))
        {
            // not a wrapper: left unchanged
        }
        else
        {
            mv = new MarkerEndVisitor(mv);
        }
        return mv;
    }

}
