package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IC;

import java.lang.reflect.Modifier;

/**
 * For SDU: gSD(Throwable) gets a body that returns the throwable's VM stack data, a field Java
 * source can't name: "backtrace" (an Object[]) on HotSpot, "walkback" (a long[]) on J9. Only a
 * field the host made public can be read from SDU; without one, gSD keeps its own body.
 */
public final class ThrowableHandlerRewriter extends ClassVisitor {

    private static final String STACK_DATA_FIELD = publicField("backtrace", publicField("walkback", null));

    private static String publicField(String name, String otherwise) {
        try {
            return Modifier.isPublic(Throwable.class.getDeclaredField(name).getModifiers()) ? name : otherwise;
        } catch (NoSuchFieldException e) {
            return otherwise;
        }
    }

    public ThrowableHandlerRewriter(ClassVisitor cv, IC cache) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null || STACK_DATA_FIELD == null || !name.equals("gSD") || !desc.equals("(Ljava/lang/Throwable;)Ljava/lang/Object;")) {
            return mv;
        }
        // No delegate: the original body is dropped and only the new one is written.
        return new MethodVisitor(Opcodes.ASM9) {
            @Override
            public void visitCode() {
                mv.visitCode();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitFieldInsn(Opcodes.GETFIELD, "java/lang/Throwable", STACK_DATA_FIELD, "Ljava/lang/Object;");
                mv.visitInsn(Opcodes.ARETURN);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                mv.visitMaxs(1, 1);
            }

            @Override
            public void visitEnd() {
                mv.visitEnd();
            }
        };
    }
}
