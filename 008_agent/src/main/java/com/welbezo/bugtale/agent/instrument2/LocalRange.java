/*
 * Instruction-index span of one local variable entry; HandlerLineVisitor treats endInsn as
 * exclusive.
 */
package com.welbezo.bugtale.agent.instrument2;

final class LocalRange {

	public int startInsn;

	public int endInsn;

	public LocalRange(int beginInsn, int finishInsn) {
		startInsn = beginInsn;
		endInsn = finishInsn;
	}
}
