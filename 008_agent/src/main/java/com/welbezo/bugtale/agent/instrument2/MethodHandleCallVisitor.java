/*
 * Watches the method calls in a method body and tells a listener the first time a MethodHandle
 * invocation shows up. Every instruction passes through unchanged.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class MethodHandleCallVisitor extends MethodVisitor {

    private final MethodHandleListener listener;
    private final IM methodInfo;
    /**
     * Never reset, so a visitor notifies its listener at most once.
     */
    private boolean invokeSeen;

    public MethodHandleCallVisitor(MethodVisitor parent, MethodHandleListener listener, IM methodInfo)
    {
        super(Opcodes.ASM9, parent);
        this.listener = listener;
        this.methodInfo = methodInfo;
        this.invokeSeen = false;
    }

    /**
     * Detects {@code MethodHandle.invoke(...)} call sites and notifies
     * the listener on the first occurrence within a method body.
     */
    @Override
    public final void visitMethodInsn(int opcode,
                                      String owner, String name, String descriptor,
                                      boolean isInterface)
    {
        // Forwarded first, so the call is already emitted downstream when the listener runs.
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

        if (!invokeSeen && isMethodHandleInvoke(owner, name, opcode)) {
            invokeSeen = true;
            listener.onMethodHandleInvoke();
        }
    }

    private static boolean isMethodHandleInvoke(String owner, String name, int opcode) {
        // Only invokevirtual with MethodHandle itself as owner counts, so a call naming a subclass
        // as owner is not matched.
        if (opcode != Opcodes.INVOKEVIRTUAL) {
            return false;
        }

        if (!owner.equals("java/lang/invoke/MethodHandle")) {
            return false;
        }

        return name.equals("invoke")
                || name.equals("invokeExact")
                || name.equals("invokeWithArguments");
    }
}
