package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Code a MethodContext's emitter writes around a method or a wrapped call. Both methods take the
 * running instruction count and return it advanced by the instructions they emitted.
 */
public interface CallSiteRewriter
{
	/**
	 * Emitted on entry, with the method's name and descriptor.
	 */
	int emitEnter(int count, MethodVisitor mv, String methodName, String methodDesc);

	/**
	 * Emitted on every exit; on the exceptional one the caught Throwable is on top of the stack
	 * and must stay there.
	 */
	int emitExit(int count, MethodVisitor mv, boolean isExceptional);
}
