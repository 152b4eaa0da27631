/*
 * Patches Log4j's MDC.put0(String, Object); unlike the Logback patch, it ignores the index table
 * and always returns an emitter.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.util.Map;

public final class Log4jMdcPatch extends BytecodePatch {

	@Override
	protected final Map createMethodMap() {
		return singletonMethods("org/apache/log4j/MDC", "put0(Ljava/lang/String;Ljava/lang/Object;)V");
	}

	@Override
	protected final ArgEmitter createPatch(SlotIndexRegistry indexTable) {
		return new Log4jMdcEmitter(this);
	}
}
