/*
 * Empty static methods ts and fs do nothing when called; the constants give their owner's internal
 * name, method names and descriptors so bytecode can refer to them.
 */
package com.welbezo.bugtale.agent.addon.newrelic;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class NWDC {

	public static final String TYPE = Type.getInternalName(NWDC.class);
	public static final String TRY_START = "ts";
	public static final String TRY_START_DESC = "()V";
	public static final String FINALLY_START = "fs";
	public static final String FINALLY_START_DESC = "()V";

	public static void ts() {
		// marker
	}

	public static void fs() {
		// marker
	}
}
