package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;

/**
 * Counts the invocations of the methods whose name plus descriptor is a key in methods: each one
 * calls the static mE() of its DynInst class on entry. The map value is taken as the method id;
 * with one DynInst class per method id, that id is also its ReqInvStats counter, the plainest
 * reading DynInstGenerator supports. A method whose class can't be written is left unchanged.
 */
public final class ReqInvClassVisitor extends ClassVisitor
{
	private final List sites;
	private final Map methods;
	private final DynInstGenerator generator;
	private String className;

	public ReqInvClassVisitor(ClassWriter classWriter, List sites, Map methods)
	{
		super(Opcodes.ASM9, classWriter);
		this.sites = sites;
		this.methods = methods;
		this.generator = new DynInstGenerator();
	}

	@Override
	public final void visit(int version, int access, String name,
							String signature, String superName, String[] interfaces)
	{
		super.visit(version, access, name, signature, superName, interfaces);
		className = name;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String methodName, String methodDesc,
			String signature, String[] exceptions)
	{
		MethodVisitor visitor = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
		if (visitor == null)
		{
			return null;
		}
		Integer methodId = (Integer) methods.get(methodName + methodDesc);
		if ((methodId == null) || !generator.ensureDynInst(methodId, methodId))
		{
			return visitor;
		}
		final String owner = generator.classNamePrefix() + methodId;
		MethodContext context = new MethodContext(visitor, sites, className, methodName, methodDesc, null, null);
		context.setWrappedVisitor(new AdviceResult(context.setEmitter(new CallSiteRewriter()
		{
			@Override
			public int emitEnter(int count, MethodVisitor mv, String name, String desc)
			{
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner, "mE", "()V", false);
				return count + 1;
			}

			@Override
			public int emitExit(int count, MethodVisitor mv, boolean isExceptional)
			{
				return count;
			}
		})));
		return context.getWrappedVisitor();
	}
}
