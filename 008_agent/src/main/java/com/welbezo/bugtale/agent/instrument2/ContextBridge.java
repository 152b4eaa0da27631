/*
 * Creates per-client contexts keyed by class or path plus method name and descriptor. Both public
 * factories build a key through ContextKeys and share newContext, which checks the current
 * ContextKeys limit before wrapping the key in an InternalContext.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.h.MH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

public class ContextBridge extends BaseContextBridge implements TakipiInternalP6AgentBridge {

	/**
	 * JVM method descriptor for a method that takes three Strings and returns the context
	 * interface, whose internal name is computed from its class.
	 */
	public static final String contextDescriptor =
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)L" + Type.getInternalName(TakipiInternalP5Context.class) + ";";

	public ContextBridge(String className, String methodDescriptor) {
		super(className, methodDescriptor);
	}

	@Override
	public TakipiInternalP5Context createInternalContext(Class type,
	                                                     String mthd,
	                                                     String desc)
	{
		String key = ContextKeys.buildKeyFromClass(type, mthd, desc);
		return newContext(key);
	}

	@Override
	public TakipiInternalP5Context createInternalContext(String path,
	                                                     String mthd,
	                                                     String desc)
	{
		String key = ContextKeys.joinKey(path, mthd, desc);
		return newContext(key);
	}

	private TakipiInternalP5Context newContext(String key) {
		int max = ContextKeys.getMaxContexts();
		int cctx = MH.cctx(clientHandle, key, max);
		// A result of -1 is taken to mean the client's limit was reached; the message reports the
		// limit read just before, which is 2048 unless the small limit was switched on.
		if (cctx == -1) {
			throw new RuntimeException("Maximum number of contexts exceeded for this client (" + max + ")");
		}
		return new InternalContext(className, methodDescriptor, clientHandle, key, cctx);
	}
}
