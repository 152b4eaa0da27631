/*
 * One frame's offset and owner name, plus the locals table and scope that registerLocalsTable
 * adds.
 */
package com.welbezo.bugtale.agent.a.logging;

public class InstFrameInfo {
	int offset;
	String name;
	int[] localSlots;
	String[] localNames;
	int scopeStart;
	int scopeEnd;

	public InstFrameInfo(int offset, String name) {
		this.offset = offset;
		this.name = name;
	}

}
