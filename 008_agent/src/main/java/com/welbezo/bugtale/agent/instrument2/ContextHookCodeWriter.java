/*
 * Generates a helper class that holds a singleton of itself and, for a bounded number of writers,
 * a context object created through a bridge in its static initializer. It also emits enter, exit
 * and error hook bodies that record a start time and report completion. The constructor decides
 * once whether a target applies; with a null target every hook body is empty and only the
 * singleton is set up. emitFields declares the two static fields that emitStaticInit fills and
 * that emitGetter and the exit and error hooks read, so their names and descriptors must agree
 * across these methods.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.a.i.CI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

import java.util.concurrent.atomic.AtomicInteger;

public final class ContextHookCodeWriter extends AbstractCodeWriter
{
	/**
	 * Field descriptor built from the context type's internal name and used for every read and
	 * write of the context field.
	 */
	private static final String contextDesc = "L" + Type.getInternalName(TakipiInternalP1Context.class) + ";";
	private final String ownerDesc;
	private final CI.cMD target;
	
	/**
	 * Shared by all writers in the process; it counts every construction, including those that end
	 * with a null target.
	 */
	private static AtomicInteger instanceCounter = new AtomicInteger(0);
	
	public ContextHookCodeWriter(final String owner, final Object target)
	{
		super(owner);
		this.ownerDesc = "L" + owner + ";";
		
		int instanceCount = instanceCounter.getAndIncrement();
		
		// The counter is taken before these checks. With a maximum of 3, the first three
		// constructions can keep a target, while the fourth (count 3) and all later ones get null.
		if ((target == null) || (!(target instanceof CI.cMD))
			||
			(instanceCount >= ContextKeys.getMaxContexts()))
		{
			this.target = null;
			return;
		}
		
		this.target = (CI.cMD)target;
	}
	
	@Override
	protected final void emitGetter(MethodVisitor adapter)
	{
		// Returns the singleton, which is null if context creation failed in the static
		// initializer.
		adapter.visitFieldInsn(Opcodes.GETSTATIC, ownerName, "dI", this.ownerDesc);
		adapter.visitInsn(Opcodes.ARETURN);
	}

	@Override
	protected final void emitStaticInit(ClassWriter cv)
	{
		MethodVisitor adapter = cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "<clinit>", "()V", null, null);
		adapter.visitCode();
		adapter.visitTypeInsn(Opcodes.NEW, ownerName);
		adapter.visitInsn(Opcodes.DUP);
		adapter.visitMethodInsn(Opcodes.INVOKESPECIAL, ownerName, "<init>", "()V", false);
		adapter.visitFieldInsn(Opcodes.PUTSTATIC, ownerName, "dI", this.ownerDesc);
		
		if (target == null)
		{
			adapter.visitInsn(Opcodes.RETURN);
			// NEW and DUP need two stack slots, and no locals are used on this path.
			adapter.visitMaxs(2, 0);
			adapter.visitEnd();
			return;
		}
		
		Label labelStart = new Label();
		Label labelEnd = new Label();
		Label handlerLabel = new Label();
		
		Label doneLabel = new Label();
		
		// Any Throwable from reading the bridge or creating the context is caught, so class
		// initialization does not fail.
		adapter.visitTryCatchBlock(labelStart, labelEnd, handlerLabel, "java/lang/Throwable");
		adapter.visitLabel(labelStart);
		
		// The stack holds the bridge read from DH.br, then target's cN, mN and mD as the interface
		// call's arguments.
		adapter.visitFieldInsn(Opcodes.GETSTATIC, DH.INTERNAL_NAME, "br", DH.BRIDGE_FIELD_DESC);
		adapter.visitLdcInsn(target.cN);
		adapter.visitLdcInsn(target.mN);
		adapter.visitLdcInsn(target.mD);
		
		adapter.visitMethodInsn(Opcodes.INVOKEINTERFACE,
				Type.getInternalName(TakipiInternalP6AgentBridge.class),"createInternalContext", ContextBridge.contextDescriptor, true);
				
		adapter.visitFieldInsn(Opcodes.PUTSTATIC, ownerName, "context", contextDesc);
	
		adapter.visitLabel(labelEnd);
	
		adapter.visitJumpInsn(Opcodes.GOTO, doneLabel);

		adapter.visitLabel(handlerLabel);
		// Local 0 holds the caught Throwable, which is why visitMaxs below declares one local.
		adapter.visitVarInsn(Opcodes.ASTORE, 0);
		
		// Builds a two-element Object array holding the message and the Throwable for
		// LoggerUtil.error. The array reference, its copy, the index and the value make up the
		// four stack slots declared below.
		adapter.visitInsn(Opcodes.ICONST_2);
		
		adapter.visitTypeInsn(Opcodes.ANEWARRAY, Type.getInternalName(Object.class));
		adapter.visitInsn(Opcodes.DUP);
		adapter.visitInsn(Opcodes.ICONST_0);		
		
		adapter.visitLdcInsn("CCG: internal context creation for class " + target.cN + 
				" method " + target.mN + " desc " + target.mD + " failure");		
		
		adapter.visitInsn(Opcodes.AASTORE);		
		
		adapter.visitInsn(Opcodes.DUP);
		adapter.visitInsn(Opcodes.ICONST_1);
		adapter.visitVarInsn(Opcodes.ALOAD, 0);
		adapter.visitInsn(Opcodes.AASTORE);
		
		adapter.visitMethodInsn(Opcodes.INVOKESTATIC, LoggerUtil.INTERNAL_NAME, 
				"error", "([Ljava/lang/Object;)V", false);
		
		// After a failure the singleton is cleared, so the generated getter returns null for this
		// class.
		adapter.visitInsn(Opcodes.ACONST_NULL);
		adapter.visitFieldInsn(Opcodes.PUTSTATIC, ownerName, "dI", this.ownerDesc);
		adapter.visitLabel(doneLabel);
		adapter.visitInsn(Opcodes.RETURN);
		
		adapter.visitMaxs(4,1);
		adapter.visitEnd();
	}
	
	@Override
	protected final void emitFields(ClassWriter cv)
	{
		cv.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
					  "dI",
					  this.ownerDesc,
					  null,
					  null);
	
		cv.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
					  "context",
					  contextDesc,
					  null,
					  null);
	}
	
	@Override
	protected final void emitEnterHook(MethodVisitor adapter)
	{
		if (target == null)
		{
			return;
		}
		
		// Pushes the current thread and a long from emitNanoTime and stores the long in the
		// thread's ContextStartTime field. The thread reference plus the two-slot long give the
		// max stack of 3 set in emitEnterMaxs.
		BytecodeHelper.emitCurrentThread(adapter);
		BytecodeHelper.emitNanoTime(adapter);
		BytecodeHelper.emitThreadPutField(adapter, ContextField.ContextStartTime);
	}
	
	@Override
	protected final void emitEnterMaxs(MethodVisitor adapter)
	{
		if (target == null)
		{
			// Matches the empty hook body emitted when there is no target.
			adapter.visitMaxs(0,1);
			return;
		}
		
		adapter.visitMaxs(3, 1);
	}
	
	@Override
	protected final void emitExitHook(MethodVisitor adapter)
	{
		if (target == null)
		{
			return;
		}
		
		// Passes the static context with 0; emitErrorHook passes 1, which is the only difference
		// between the two paths.
		adapter.visitFieldInsn(Opcodes.GETSTATIC, ownerName, "context", contextDesc);
		adapter.visitInsn(Opcodes.ICONST_0);
		
		adapter.visitMethodInsn(Opcodes.INVOKESTATIC,
								DH.INTERNAL_NAME,
								"cfhN",
								DH.CTX_FINISHED_HOOK_NEO_METHOD_DESC,
								false);
	}
	
	@Override
	protected final void emitExitMaxs(MethodVisitor adapter)
	{
		if (target == null)
		{
			adapter.visitMaxs(0,1);
			return;
		}
		
		adapter.visitMaxs(2, 1);
	}
	
	@Override
	protected final void emitErrorHook(MethodVisitor adapter)
	{
		if (target == null)
		{
			return;
		}
		
		adapter.visitFieldInsn(Opcodes.GETSTATIC, ownerName, "context", contextDesc);
		adapter.visitInsn(Opcodes.ICONST_1);		
		
		adapter.visitMethodInsn(Opcodes.INVOKESTATIC,
								DH.INTERNAL_NAME,
								"cfhN",
								DH.CTX_FINISHED_HOOK_NEO_METHOD_DESC,								
								false);
	}
	
	@Override
	protected final void emitErrorMaxs(MethodVisitor adapter)
	{
		if (target == null)
		{
			adapter.visitMaxs(0,1);
			return;
		}
		
		adapter.visitMaxs(2, 1);
	}
}
