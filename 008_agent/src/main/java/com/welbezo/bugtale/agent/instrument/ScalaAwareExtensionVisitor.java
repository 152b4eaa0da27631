package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.instrument2.ScalaAwareClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IC;

/**
 * Sits directly on the ScalaAwareClassVisitor (final, so wrapped rather than extended) when dCBI
 * is off. The agent gives no sign of what this extension adds
 * to the ScalaAwareClassVisitor's handler hooks, so this is the plainest form: it passes every
 * event on unchanged.
 */
public class ScalaAwareExtensionVisitor extends ClassVisitor {

    public ScalaAwareExtensionVisitor(ScalaAwareClassVisitor cv, IC cache) {
        super(Opcodes.ASM9, cv);
    }
}
