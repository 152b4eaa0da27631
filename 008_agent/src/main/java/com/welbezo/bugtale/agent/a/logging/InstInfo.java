/*
 * Per-thread record of one class's frames keyed by index, its flags, its class version and
 * KIND_NINE - 1 aodi indexes.
 */
package com.welbezo.bugtale.agent.a.logging;

import com.welbezo.bugtale.agent.instrument2.AodiKind;

import java.util.HashMap;

public class InstInfo {
	HashMap frames = new HashMap();
	int[] aodiIndexes = new int[AodiKind.KIND_NINE - 1];
	int classVersion;
	boolean hasMethodHandleCalls = false;

	boolean localsDiscarded = false;

	public InstInfo() {
		this.classVersion = 0;
	}
}
