/*
 * Integer states for FinallyRangeVisitor's scan; values returns a copy, so callers cannot change
 * the shared array.
 */
package com.welbezo.bugtale.agent.instrument2;

final class ScanState {
	public static final int HANDLER_START = 1;
	public static final int IN_FINALLY = 2;
	public static final int IDLE = 3;
	private static final int[] ALL_STATES = new int[] { HANDLER_START, IN_FINALLY, IDLE };

	public static int[] values() {
		return (int[]) ALL_STATES.clone();
	}
}
