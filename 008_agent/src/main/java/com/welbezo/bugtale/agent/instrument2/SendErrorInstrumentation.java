package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.hooks.RH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Slots assume an instance method (ILjava/lang/String;)V: slot 1 holds the status and slot 2 the
 * message.
 */
public abstract class SendErrorInstrumentation extends SendErrorInstrumentationBase {
	@Override
	protected final ArgEmitter createStep() {
		return new SendErrorStepAdapter(this);
	}

	// Reports the error through the hook only when the status is at least 400.
	@Override
	protected final int emitStatusHook(MethodVisitor methodVisitor, int stackSize) {
		int stackSlot;
		stackSlot = stackSize;
		Label endLabel = new Label();
		stackSlot = this.loadStatusArg(methodVisitor, stackSlot);
		++stackSlot;
		// A status below 400 jumps past the call, so 404
		// reaches RH.h and 302 does not.
		methodVisitor.visitIntInsn(Opcodes.SIPUSH, 400);
		++stackSlot;
		methodVisitor.visitJumpInsn(Opcodes.IF_ICMPLT, endLabel);
		stackSlot = this.loadMessageArg(methodVisitor, this.loadStatusArg(methodVisitor, stackSlot));
		++stackSlot;
		methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(RH.class), "h",
				"(ILjava/lang/String;)V", false);
		methodVisitor.visitLabel(endLabel);
		// Both paths leave the stack as it was on entry.
		return stackSlot;
	}

	@Override
	protected final int loadStatusArg(MethodVisitor methodVisitor, int stackSize) {
		int maxStack;
		maxStack = stackSize;
		++maxStack;
		methodVisitor.visitVarInsn(Opcodes.ILOAD, 1);
		return maxStack;
	}

	@Override
	protected final int loadMessageArg(MethodVisitor methodVisitor, int stackSize) {
		int maxStack;
		maxStack = stackSize;
		++maxStack;
		methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
		return maxStack;
	}
}
