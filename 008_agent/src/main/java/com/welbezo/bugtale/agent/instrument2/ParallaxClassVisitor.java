package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.instrument.MappingInfo;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Rewrites the methods a MappingInfo names (name plus descriptor to parallax id) so that each
 * times its calls through ParallaxGuardEmitter.
 */
public final class ParallaxClassVisitor extends AbstractClassTransformer {

    public ParallaxClassVisitor(ClassReader reader, ClassWriter writer, List sites, Object attachment, boolean ___keepFrames) {
        super(reader, writer, sites, attachment, ___keepFrames);
    }

    @Override
    protected final Collection getTargetKeys() {
        return getIds().keySet();
    }

    // The measurement lives in Thread fields, so no local slots are needed.
    @Override
    protected final boolean usesFrameCheck() {
        return false;
    }

    @Override
    protected final boolean applyTransform() {
        final Map ids = getIds();
        classReader.accept(new ClassVisitor(Opcodes.ASM9, classWriter) {
            private String className;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                super.visit(version, access, name, signature, superName, interfaces);
                className = name;
            }

            @Override
            public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String signature, String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
                Integer id = (Integer) ids.get(methodName + methodDesc);
                if (visitor == null || id == null) {
                    return visitor;
                }
                MethodContext context = new MethodContext(visitor, sites, className, methodName, methodDesc, null, null);
                context.setWrappedVisitor(new AdviceResult(context.setEmitter(new ParallaxGuardEmitter(id, className))));
                return context.getWrappedVisitor();
            }
        }, 0);
        return true;
    }

    private Map getIds() {
        return attachment instanceof MappingInfo ? ((MappingInfo) attachment).getMapping() : Collections.emptyMap();
    }
}
