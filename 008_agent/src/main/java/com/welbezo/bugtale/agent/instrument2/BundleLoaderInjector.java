/*
 * Targets the single bundle class loader method loadClass(String, boolean) with the agent-class
 * guard and supplies a BundleEmitter bound to this injector.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.util.Map;

public final class BundleLoaderInjector extends AbstractEmitterInjector 
{

	public BundleLoaderInjector()
	{
		super();
	}
		
	@Override
	protected final Map createMethodMap()
	{
		return singletonMethods
		("org/apache/felix/framework/BundleWiringImpl$BundleClassLoader", "loadClass(Ljava/lang/String;Z)Ljava/lang/Class;");
	}	

	@Override
	protected final ArgEmitter createEmitter()
	{
		return new BundleEmitter(this);
	}
}
