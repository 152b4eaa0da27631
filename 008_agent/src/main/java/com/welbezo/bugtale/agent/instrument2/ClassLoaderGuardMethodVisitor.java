/*
 * Puts a check before any original code of a method. The check sends class names under the
 * configured package straight to Class.forName with a null loader, which the JVM treats as the
 * bootstrap loader. Names that do not match fall through to the unchanged body.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ClassLoaderGuardMethodVisitor extends MethodVisitor {

    private final boolean useFrames;
    private final IM stackTracker;

    public ClassLoaderGuardMethodVisitor(MethodVisitor mv, boolean useFrames, IM methodInfo)
    {
        super(Opcodes.ASM9, mv);
        this.useFrames = useFrames;
        this.stackTracker = methodInfo;
    }

    @Override
    public final void visitCode() {
        super.visitCode();
        injectClassForNameGuard();
    }

    /**
     * Emits at the top of the method body:
     * <pre>
     * if (name.startsWith(prefix)) {
     *     return Class.forName(name, true, null);
     * }
     * </pre>
     */
    private void injectClassForNameGuard() {
        // The prefix is kept with slashes in config and turned into dots to match binary class
        // names, e.g. a/b becomes a.b.
        String dotPackagePrefix = TT.config.aP.replace('/', '.');

        // Local slot 1 is read as a String, the first argument of an instance method.
        super.visitVarInsn(Opcodes.ALOAD, 1);
        super.visitLdcInsn(dotPackagePrefix);
        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                "java/lang/String", "startsWith",
                "(Ljava/lang/String;)Z", false);

        Label skip = new Label();
        super.visitJumpInsn(Opcodes.IFEQ, skip);

        // return Class.forName(name, true, null)
        super.visitVarInsn(Opcodes.ALOAD, 1);
        super.visitInsn(Opcodes.ICONST_1);
        super.visitInsn(Opcodes.ACONST_NULL);
        super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(Class.class), "forName",
                "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;",
                false);
        super.visitInsn(Opcodes.ARETURN);

        super.visitLabel(skip);

        if (useFrames) {
            // The skip label is a branch target, so class files that carry stack map frames need
            // one here. F_SAME says the locals equal the entry state and the stack is empty.
            super.visitFrame(Opcodes.F_SAME, 0, new Object[1], 0, new Object[1]);
        }

        // 3 matches the deepest point of the guard: name, true and null pushed for forName.
        stackTracker.ensureStackAddition(3);
    }
}
