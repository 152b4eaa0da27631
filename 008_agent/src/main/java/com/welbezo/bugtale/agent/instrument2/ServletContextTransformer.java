/*
 * Transformer whose only provider is a RobinhoodInstrumentationImpl, indexed once into a static
 * map that every instance returns from getProviders; frame checking is turned off.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class ServletContextTransformer extends AbstractProviderTransformer {
        private static final Map instrumentationMap = indexProviders(new RobinhoodInstrumentationImpl());

	public ServletContextTransformer(ClassReader reader, ClassWriter writer, List providers, Object data,
			boolean computeFrames) {
		super(reader, writer, providers, data, computeFrames);
	}

	public ServletContextTransformer(ClassReader reader, ClassWriter writer, List providers, Object data,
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
