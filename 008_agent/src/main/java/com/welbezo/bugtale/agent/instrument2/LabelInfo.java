/*
 * Per-label record of the index of the instruction after the label and that instruction's source
 * line, which stays -1 until HandlerLineVisitor fills it.
 */
package com.welbezo.bugtale.agent.instrument2;

final class LabelInfo {

	protected final int insnIndex;

	protected int sourceLine;

	public LabelInfo(int insnIdx, int lineNum) {
		insnIndex = insnIdx;
		sourceLine = -1;
	}
}
