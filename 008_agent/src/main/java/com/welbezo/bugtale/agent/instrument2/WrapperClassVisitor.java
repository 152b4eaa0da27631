package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.info.NPI;
import com.welbezo.bugtale.agent.addon.newrelic.NWDC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Turns each native method into two methods: a prefixed native method, and a concrete wrapper
 * under the original name that calls it between a start marker and an end marker. Every other
 * method passes through unchanged.
 */
public final class WrapperClassVisitor extends ClassVisitor
{
    private final String methodPrefix;
    private String className;

    public WrapperClassVisitor(final ClassVisitor writer, final NPI info)
    {
        super(Opcodes.ASM9, writer);
        // The prefixed method and the wrapper's call both use this prefix, so the wrapper's call
        // resolves to the prefixed native.
        methodPrefix = info.gNWP();
    }

    @Override
    public final void visit(final int version, final int access, final String name,
            final String signature, final String superName, final String[] interfaces)
    {
        super.visit(version, access, name, signature, superName, interfaces);
        // Recorded here because the wrapper's call targets this class. visitMethod depends on
        // visit having run first.
        className = name;
    }

    @Override
    public final MethodVisitor visitMethod(final int access, final String name,
            final String descriptor, final String signature, final String[] exceptions)
    {
        if ((access & Opcodes.ACC_NATIVE) == 0)
        {
            return super.visitMethod(access, name, descriptor, signature, exceptions);
        }
        // the native method gets the prefix; a wrapper under the original name calls it
        MethodVisitor mv = addPrefixedMethod(access, name, descriptor, signature, exceptions);
        // The wrapper is written in full through cv, bypassing this visitor. The returned visitor
        // gets the remaining events of the prefixed native method.
        wrapMethod(access, name, descriptor, signature, exceptions);
        return mv;
    }

    private MethodVisitor wrapMethod(final int access, final String name,
            final String descriptor, final String signature, final String[] exceptions)
    {
        // Clearing ACC_NATIVE makes the wrapper a concrete method that can carry code.
        final int concreteAccess = access & ~Opcodes.ACC_NATIVE;
        MethodVisitor mv = cv.visitMethod(concreteAccess, name, descriptor, signature, exceptions);
        final MethodFrameLayout frame = new MethodFrameLayout(access, name, className, descriptor);
        mv.visitCode();
        final StackSizes sizes = emitTryBody(mv, frame);
        // Takes the larger of the two sizes plus one; for example, sizes 3 and 2 give 4.
        final int maxStack = Math.max(sizes.maxStack, sizes.maxLocals) + 1;
        mv.visitMaxs(maxStack, sizes.maxLocals);
        mv.visitEnd();
        return mv;
    }

    private StackSizes emitTryBody(final MethodVisitor mv, final MethodFrameLayout frame)
    {
        final Label start = new Label();
        final Label end = new Label();
        final Label handlerStart = new Label();

        // A null type catches every Throwable, so the end marker also runs when the native call
        // throws.
        mv.visitTryCatchBlock(start, end, handlerStart, null);
        mv.visitLabel(start);
        emitStartMarker(mv);
        final StackSizes sizes = emitInvoke(mv, frame);
        mv.visitLabel(end);
        // The handler starts right after the invoke path, so that path must leave the method
        // before this point; the handler expects a Throwable on the stack.
        mv.visitLabel(handlerStart);
        emitCatchHandler(mv, frame);
        return sizes;
    }

    private StackSizes emitInvoke(final MethodVisitor mv, final MethodFrameLayout frame)
    {
        StackSizes sizes;

        final String name = frame.getName();
        final String descriptor = frame.getDescriptor();
        final int maxStack = frame.loadArguments(mv);
        // Static natives use INVOKESTATIC. Instance natives use INVOKEVIRTUAL on this class, with
        // the receiver loaded first by loadArguments.
        if ((frame.getAccess() & Opcodes.ACC_STATIC) != 0)
        {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, methodPrefix + name,
                    descriptor, false);
        }
        else
        {
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, methodPrefix + name,
                    descriptor, false);
        }

        // End marker for the normal path; the handler emits its own for the exceptional path.
        emitEndMarker(mv);
        sizes = StackSizes.of(maxStack, frame.returnValue(mv));
        return sizes;
    }

    private void emitCatchHandler(final MethodVisitor mv, final MethodFrameLayout frame)
    {
        final Object[] stackTypes = new Object[] { "java/lang/Throwable" };
        // A handler entry needs a full frame: the method's locals, and only the caught Throwable
        // on the stack.
        final Object[] frameLocals = frame.getFrameLocals(true);
        mv.visitFrame(Opcodes.F_FULL, frameLocals.length, frameLocals, stackTypes.length, stackTypes);

        emitEndMarker(mv);

        // Rethrows the caught Throwable after the end marker, so callers still see the original
        // exception.
        mv.visitInsn(Opcodes.ATHROW);
    }

    private static void emitStartMarker(final MethodVisitor mv)
    {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, NWDC.TYPE, "ts", "()V", false);
    }

    private static void emitEndMarker(final MethodVisitor mv)
    {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, NWDC.TYPE, "fs", "()V", false);
    }

    private MethodVisitor addPrefixedMethod(final int access, final String name,
            final String descriptor, final String signature, final String[] exceptions)
    {
        MethodVisitor mv;
        mv = super.visitMethod(access, methodPrefix + name, descriptor, signature, exceptions);
        return mv;
    }

}
