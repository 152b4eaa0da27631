/*
 * Hands the agent-class guard providers for the two loader methods to the provider-based
 * transformer and marks them to be applied at once rather than deferred.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class HookInjector extends AbstractProviderTransformer {
	/**
	 * Built once, when this class initializes, and shared by every HookInjector instance.
	 */
	private static final Map hookMap = indexProviders(new MethodProvider[]
			{
					new BundleLoaderInjector(), new ModuleLoaderInjector()
			});

	public HookInjector(final ClassReader cr, final ClassWriter cw, final List hooks, final Object metricsRegistry, final boolean containerMode) {
		super(cr, cw, hooks, metricsRegistry, containerMode);
	}
	
	@Override
	protected final Map getProviders() {
		return hookMap;
	}
	
	@Override
	protected final boolean isDeferred() {
		return false;
	}
}
