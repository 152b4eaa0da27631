/*
 * Transformer whose providers are the Tomcat and Jetty sendError instrumentations, indexed once
 * into a static map that every instance returns from getProviders; frame checking is turned off.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class SendErrorTransformer extends AbstractProviderTransformer {
	/**
	 * Built during class initialization, so both instrumentations exist before any transformer is
	 * constructed.
	 */
	private static final Map instrumentationMap = indexProviders(new TomcatSendErrorInstrumentation(),
			new JettySendErrorInstrumentation());

	public SendErrorTransformer(ClassReader reader, ClassWriter writer, List providers, Object data,
			boolean computeFrames) {
		super(reader, writer, providers, data, computeFrames);
	}

	public SendErrorTransformer(ClassReader reader, ClassWriter writer, List providers, Object data,
			boolean computeFrames, int manifestHash, int transformId, IC methodInfoCache) {
		super(reader, writer, (List) null, (Object) null, computeFrames, manifestHash, transformId, methodInfoCache);
	}

	@Override
	protected final Map getProviders() {
		return instrumentationMap;
	}

	@Override
	protected final boolean usesFrameCheck() {
		return false;
	}
}
