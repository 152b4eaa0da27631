/*
 * Wraps selected methods of a class with an AdviceResult driven by a ConstantStoreEmitter and
 * leaves all other methods untouched. Methods are looked up by name plus descriptor in two
 * parallel maps: seedValues supplies the Long threshold and slotIndexes the local slot base.
 * className is recorded in visit, which ASM calls before any visitMethod, and is then passed into
 * each MethodContext.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;

public final class ConstantInjectingClassVisitor extends ClassVisitor {
	private final List hooks;
	private final Map seedValues;
	private final Map slotIndexes;	
	private String className;  
	
	public ConstantInjectingClassVisitor(ClassWriter classWriter, List hooks, Map seedValues, Map slotIndexes) {
		super(Opcodes.ASM9, classWriter);
		
		this.hooks = hooks;
		this.seedValues = seedValues;
		this.slotIndexes = slotIndexes;
		
	}
	
	@Override
	public final void visit(int version, int access, String name,
							String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		className = name;
		
		
	}

	@Override
	public final MethodVisitor visitMethod(int access, String methodName, String methodDesc,
			String signature, String[] exceptions) {
		MethodVisitor visitor = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
		
		// A null visitor means the downstream writer dropped the method, so there is nothing to
		// wrap.
		if (visitor == null) {
			return null;
		}
		
		// For example, a method run with descriptor (I)V yields the key "run(I)V", the form both
		// maps must use.
		String key = methodName + methodDesc;
		
		Long seedValue = (Long) seedValues.get(key);
		
		if (seedValue == null) {
			return visitor;
		}
		
		Integer slotIndex = (Integer) slotIndexes.get(key);
		
		// A method needs both a seed value and a slot index other than -1; if either is missing,
		// it passes through unchanged.
		if ((slotIndex == null) || (slotIndex.equals(-1)))  {
			return visitor;
		}
		
		MethodContext context = new MethodContext(visitor, hooks, className, methodName, methodDesc, null, null);
		
		context.setWrappedVisitor(new AdviceResult(context.setEmitter(new ConstantStoreEmitter(seedValue, slotIndex))));
		
		MethodVisitor midVisitor = context.getWrappedVisitor();
		
		return midVisitor;
	}
}
