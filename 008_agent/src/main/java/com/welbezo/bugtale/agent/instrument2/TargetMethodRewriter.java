package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.CCU;
import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

/**
 * Times a targeted method against the context CCU.cC registered for it: the entry stores
 * System.nanoTime in a local, and every exit passes CCU.gC(registryIndex), that start time and
 * whether the exit is exceptional to DH.cfh. Without a registered context (index -1, as gC(-1)
 * throws) or a local slot for the method in sentinelMap, nothing is emitted. The key strength and
 * strict mode are taken as TargetClassVisitor hands them on; nothing in the agent shows a use
 * for them here.
 */
public final class TargetMethodRewriter implements CallSiteRewriter
{
	private final int registryIndex;
	private final int slot;

	public TargetMethodRewriter(Map sentinelMap, int registryIndex, KeyStrength keyStrength,
			String className, String methodName, String methodDesc, boolean strictMode)
	{
		this.registryIndex = registryIndex;
		Integer slotIndex = (sentinelMap == null) ? null : (Integer) sentinelMap.get(methodName + methodDesc);
		// As in ConstantStoreEmitter, the start time goes one past the given index; -1 means none.
		this.slot = ((slotIndex == null) || (slotIndex.intValue() == -1)) ? -1 : slotIndex.intValue() + 1;
	}

	private boolean isActive()
	{
		return (registryIndex != -1) && (slot != -1);
	}

	@Override
	public final int emitEnter(int count, MethodVisitor mv, String methodName, String methodDesc)
	{
		if (!isActive())
		{
			return count;
		}
		count = count + BytecodeHelper.emitNanoTime(mv);
		mv.visitVarInsn(Opcodes.LSTORE, slot);
		return count + 1;
	}

	@Override
	public final int emitExit(int count, MethodVisitor mv, boolean isExceptional)
	{
		if (!isActive())
		{
			return count;
		}
		mv.visitLdcInsn(registryIndex);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, CCU.INTERNAL_NAME, CCU.GC_METHOD_NAME, CCU.GC_METHOD_DESC, false);
		mv.visitVarInsn(Opcodes.LLOAD, slot);
		mv.visitInsn(isExceptional ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, DH.INTERNAL_NAME, DH.CTX_FINISHED_METHOD_NAME,
				DH.CTX_FINISHED_METHOD_DESC, false);
		return count + 5;
	}
}
