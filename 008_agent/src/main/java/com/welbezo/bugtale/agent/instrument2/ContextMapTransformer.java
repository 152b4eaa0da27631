/*
 * Rewrites a class only when the inherited attachment is a CMI registry. Its gmtcm map supplies
 * the target keys and drives a TargetClassVisitor that copies the class into the writer. With any
 * other attachment, getTargetKeys returns null and applyTransform returns false without visiting
 * the class.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.registry.CMI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ContextMapTransformer extends AbstractClassTransformer
{
	public ContextMapTransformer(final ClassReader cr,
												   final ClassWriter cw,
												   final List sites,
												   final Object scopeScanner,
												   final boolean computeFrames
				)
	{
		super(cr, cw, sites, scopeScanner, computeFrames);
		
	
	}

	@Override
	protected final Collection getTargetKeys()
	{
		Map target = getTargetMap();
		
		return (target == null) ? null : target.keySet();
	}
	
	@Override
	protected final boolean applyTransform()
	{
		Map target = getTargetMap();
		
		if (target == null)
		{
			return false;
		}
			
		TargetClassVisitor visitor = new TargetClassVisitor
			(classWriter, sites, target, indexMap, computeFrames);
			
		// Flag 0 skips nothing, so the visitor receives code, debug information and frames.
		classReader.accept(visitor, 0);
		
		return true;
	}	
	
	private Map getTargetMap()
	{
		if (!(attachment instanceof CMI))
		{
			return null;
		}
		
		CMI instrumentRegistry = (CMI)attachment;
		
		return instrumentRegistry.gmtcm();
		
	}
}
