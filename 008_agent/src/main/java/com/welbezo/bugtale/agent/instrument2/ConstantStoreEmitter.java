/*
 * Emits timing bytecode around a call site. Entry stores the current-time value in a long local,
 * and exit subtracts it from a fresh reading and calls CRH.h when the difference reaches the key.
 * The count passed in is advanced as instructions are emitted and returned to the caller.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.CRH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ConstantStoreEmitter implements CallSiteRewriter {
	
	private final long key;
	private final int slot;
	
	public ConstantStoreEmitter(long key, int slot) {
		this.key = key;
		// Locals start one past the given slot, so a constructor slot of 3 puts the entry value in
		// locals 4 and 5.
		this.slot = slot + 1;
	}
	
	@Override
	public final int emitEnter(int count, MethodVisitor adapter, String callerClass,
			String callerMethod) {
		
		count = count + BytecodeHelper.emitCurrentTimeMillis(adapter);		
			
		count = count + 1;
			
		// The entry reading must be stored here because emitExit reloads it from this slot.
		adapter.visitVarInsn(Opcodes.LSTORE, slot);
		
		return count;
	}
	
	// Computes the elapsed value against the stored one and calls CRH.h when it is not below the key.
	@Override
	public final int emitExit(int count, MethodVisitor adapter, boolean objectResult) {
		// A long occupies two local slots, so the difference goes just past the entry value: with
		// slot 4 it is stored in locals 6 and 7.
		int longDiff = 2;
		
		int slot2 = slot + longDiff;
		
		count = count + BytecodeHelper.emitCurrentTimeMillis(adapter);
		
		
		count = count + 1;
		
		adapter.visitVarInsn(Opcodes.LLOAD, slot);
		
		count = count + 1;
		
		adapter.visitInsn(Opcodes.LSUB);
		count = count + 1;
		
		adapter.visitVarInsn(Opcodes.LSTORE, slot2);
		Label label = new Label();
		
		count = count + 1;
		
		adapter.visitVarInsn(Opcodes.LLOAD, slot2);
		count = count + 1;
		adapter.visitLdcInsn(key);
		count = count + 1;
		adapter.visitInsn(Opcodes.LCMP);
		count = count + 1;
		// LCMP pushes -1 only when the difference is below key, so a difference equal to or above
		// key falls through to the CRH.h call.
		adapter.visitJumpInsn(Opcodes.IFLT, label);
		count = count + 1;
		adapter.visitVarInsn(Opcodes.LLOAD, slot2);
		count = count + 1;
		adapter.visitLdcInsn(key);
		
		count = count + 1;
		adapter.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CRH.class), "h",
				"(JJ)Ljava/lang/String;", false);
		
		count = count + 1;
		// The String returned by CRH.h is discarded so the operand stack is left as it was before
		// the exit code.
		adapter.visitInsn(Opcodes.POP);
		adapter.visitLabel(label);
		
		return count;
	}
}
