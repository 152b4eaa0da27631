/*
 * Wraps methods whose name plus descriptor is a key of targetMap with an AdviceResult driven by a
 * TargetMethodRewriter, and passes every other method through unchanged. The rewriter receives the
 * sentinel map, an index from CCU.cC, the method's KeyStrength, the className recorded in visit,
 * the method's name and descriptor, and strictMode. ASM calls visit before visitMethod, so
 * className is set by then.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.CCU;
import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;

public final class TargetClassVisitor extends ClassVisitor 
{
	private final List hookList;
	private final Map targetMap;
	private final Map sentinelMap;
	private final boolean strictMode;
	
	private String className;
	
	public TargetClassVisitor(ClassWriter classWriter, List hooks, Map target, Map sentinelMap, boolean strictMode)
	{
		super(Opcodes.ASM9, classWriter);
		
		this.hookList = hooks;
		this.targetMap = target;
		this.sentinelMap = sentinelMap;
		this.strictMode = strictMode;
		this.className = null;
	}
	
	@Override
	public final void visit(int version, int access, String name,
							String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		className = name;
		
		
	}
	
	@Override
	public final MethodVisitor visitMethod(int access,
			String methodName, String methodDesc,
			String signature, String[] exceptions)
	{
		MethodVisitor visitor = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
		
		if (visitor == null)
		{
			return null;
		}
		
		String key = methodName + methodDesc;
		
		// Membership is tested with containsKey, so a key mapped to null is still wrapped, with a
		// null KeyStrength.
		if (!targetMap.containsKey(key))
		{
			return visitor;
		}
		
		KeyStrength keyStrength = (KeyStrength)targetMap.get(key);
		
		MethodContext context = new MethodContext(visitor, hookList, className, methodName, methodDesc, null, null);
		
		// Stays -1 when CCU.cC throws any Exception; the exception is swallowed and the method is
		// still wrapped.
		int registryIndex = -1;
		
		try
		{
			registryIndex = CCU.cC(DH.br, className, methodName, methodDesc);
		}
		
		catch (Exception e)
		{
		}
		
		context.setWrappedVisitor(new AdviceResult(context.setEmitter(new TargetMethodRewriter(sentinelMap, registryIndex, keyStrength, className, methodName, methodDesc, strictMode))));
		
		// Returns the wrapper the context now holds, not the writer's original visitor.
		MethodVisitor midVisitor = context.getWrappedVisitor();
		
		return midVisitor;
	}
}
