/*
 * Adapts a BundleLoaderInjector to ArgEmitter: emit forwards the visitor and instruction count to
 * its agent-class guard and returns the updated count.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class BundleEmitter implements ArgEmitter 
{
	private BundleLoaderInjector owner;
	
	protected BundleEmitter(BundleLoaderInjector owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final int emit(int count, MethodVisitor adapter)
	{
		return owner.emitAgentClassGuard(adapter, count);
	}
}
