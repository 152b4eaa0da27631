/*
 * Class transformer that offers two patches, for the MDC put methods of Logback and Log4j, and
 * uses a VersionDetector as the index table so the Logback patch can pick the field layout.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class InstrumentationTransformer extends AbstractProviderTransformer {

	/**
	 * Built once when the class loads and shared by every instance.
	 */
	private static final Map patches = indexProviders(new LogbackMdcPatch(), new Log4jMdcPatch());

	public InstrumentationTransformer(ClassReader rdr, ClassWriter wrt, List excld, Object entr, boolean instrMethods) {
		super(rdr, wrt, excld, entr, instrMethods);
	}

	public InstrumentationTransformer(ClassReader rdr, ClassWriter wrt, List excls, Object entr, boolean instrMethods, int bufferSize, int maxMethodSize, IC methodInfoCache) {
		super(rdr, wrt, null, null, instrMethods, bufferSize, maxMethodSize, methodInfoCache);
	}

	@Override
	protected final Map getProviders() {
		return patches;
	}

	@Override
	protected final boolean isEnabledByDefault() {
		// Reports these patches to the base transformer as disabled by default.
		return false;
	}

	@Override
	protected final SlotIndexRegistry createIndexTable() {
		return new VersionDetector();
	}
}
