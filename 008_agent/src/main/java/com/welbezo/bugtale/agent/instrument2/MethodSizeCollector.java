package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IC;

import java.util.Set;

/**
 * Adds name plus descriptor, e.g. "run()V", of every method whose bytecode is longer than
 * maxSize bytes to the given set, so those methods get printed.
 */
public final class MethodSizeCollector extends ClassVisitor {

    private final int maxSize;
    private final Set methods;

    public MethodSizeCollector(ClassVisitor cv, int maxSize, Set methods, IC cache) {
        super(Opcodes.ASM9, cv);
        this.maxSize = maxSize;
        this.methods = methods;
    }

    @Override
    public final MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) {
            return null;
        }
        return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override
            public void visitCodeLength(int length) {
                super.visitCodeLength(length);
                if (length > maxSize) {
                    methods.add(name + desc);
                }
            }
        };
    }
}
