/*
 * Patches LogbackMDCAdapter.put and chooses the thread-local field from the index that
 * VersionDetector recorded: 2 selects copyOnThreadLocal and 1 selects copyOnInheritThreadLocal.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.Map;

public final class LogbackMdcPatch extends BytecodePatch {

	@Override
	protected final Map createMethodMap() {
		return singletonMethods("ch/qos/logback/classic/util/LogbackMDCAdapter", "put(Ljava/lang/String;Ljava/lang/String;)V");
	}

	@Override
	protected final ArgEmitter createPatch(SlotIndexRegistry indexTable) {
		// Without an index table no field can be chosen, so no patch is made.
		if (indexTable == null) return null;

		int version;
		if ((version = indexTable.getIndex("ch/qos/logback/classic/util/LogbackMDCAdapter")) == 2)
			return new LogbackMdcEmitter(this, "copyOnThreadLocal", "Ljava/lang/ThreadLocal;");
		if (version == 1)
			return new LogbackMdcEmitter(this, "copyOnInheritThreadLocal", "Ljava/lang/InheritableThreadLocal;");

		// Any other index logs an error and returns null, which leaves the method unpatched.
		LoggerUtil.error("Unrecognized version of Logback detected.");
		return null;
	}
}
