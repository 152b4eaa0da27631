/*
 * Wraps selected methods of a class in a FrameMethodVisitor as ASM passes them through. visit
 * records the class's internal name and superclass, and ASM calls it before any visitMethod, so
 * both are ready for each wrapper. A method is chosen when its name plus descriptor, for example
 * "run()V", is in methodKeys. Its method info then comes from methodLookup, and every other method
 * keeps the downstream visitor unchanged.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

public final class FrameClassVisitor2 extends ClassVisitor {
    public FrameClassVisitor2(
            final ClassVisitor cv,
            final HashSet methodKeys,
            final boolean logFrames,
            final IC methodLookup) {
        // The ASM API level limits which visitor callbacks this visitor may receive.
        super(Opcodes.ASM9, cv);
        this.methodKeys = methodKeys;
        this.logFrames = logFrames;
        this.methodLookup = methodLookup;
    }

    @Override
    public final void visit(
            final int version,
            final int access,
            final String name,
            final String signature,
            final String superName,
            final String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
        this.superName = superName;
    }

    @Override
    public final MethodVisitor visitMethod(
            final int access,
            final String name,
            final String descriptor,
            final String signature,
            final String[] exceptions) {
        final MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // A null downstream visitor means the method is not being written, so nothing is wrapped
        // and null is passed on.
        if (mv == null) {
            return null;
        } else {
            // Keys are the plain concatenation with no separator: name "get" and descriptor "(I)V"
            // must appear in the set as "get(I)V".
            if (methodKeys.contains(name + descriptor)) {
                if (logFrames) {
                    LoggerUtil.info("SF: Method Frames: (" + className + "." + name + descriptor + ")");
                }

                final IM methodInfo = methodLookup.getMethod(name, descriptor);
                return new FrameMethodVisitor(
                        mv,
                        access,
                        className,
                        name,
                        descriptor,
                        superName,
                        logFrames,
                        methodInfo);
            } else {
                return mv;
            }
        }
    }

    private final IC methodLookup;
    private final boolean logFrames;
    /**
     * Raw set of name-plus-descriptor strings checked in visitMethod; the constructor stores the
     * caller's set by reference.
     */
    private final HashSet methodKeys;
    /**
     * Set in visit and null until then; both names are handed unchanged to every
     * FrameMethodVisitor created.
     */
    private String className;
    private String superName;
}
