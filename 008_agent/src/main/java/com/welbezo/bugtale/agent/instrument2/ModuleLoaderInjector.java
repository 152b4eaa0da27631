/*
 * Targets the single module class loader method findClass(String, boolean, boolean) with the
 * agent-class guard and supplies a ModuleEmitter bound to this injector.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.util.Map;

public final class ModuleLoaderInjector extends AbstractEmitterInjector
{

	public ModuleLoaderInjector()
	{
		super();				
	}
	
	@Override
	protected final Map createMethodMap()
	{
		return singletonMethods
		 ("org/jboss/modules/ModuleClassLoader", "findClass(Ljava/lang/String;ZZ)Ljava/lang/Class;");
	}		
	
	@Override
	protected final ArgEmitter createEmitter()
	{
		return new ModuleEmitter(this);
	}
}
