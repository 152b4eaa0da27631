/*
 * Injects a guard at the start of selected class-loader methods so that class names under the
 * agent's own package are loaded through the bootstrap loader instead of the instrumented loader.
 * A subclass names its target methods and supplies an ArgEmitter through createEmitter. transform
 * installs that emitter as the frame source of the MethodContext and wraps the method visitor in
 * an InjectorAdapter. The emitters shown forward back to the static emitAgentClassGuard.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public abstract class AbstractEmitterInjector extends MethodProvider 
{
	/**
	 * Built once per injector in the constructor and shared by every method this injector
	 * transforms.
	 */
	private final ArgEmitter emitter;
	
	protected abstract ArgEmitter createEmitter();
	
	public AbstractEmitterInjector()
	{
		// This runs inside the superclass constructor, before any subclass field initializers, so
		// a createEmitter override must not rely on subclass state; the overrides shown only
		// capture this.
		emitter = createEmitter();
	}
	
	@Override
	public final MethodContext transform(final MethodContext context)
	{
		return context.setWrappedVisitor
		(new InjectorAdapter(context.setFrameSource(emitter)));
	}

	// Emits code that resolves agent classes through the bootstrap loader and returns them directly.
	protected static int emitAgentClassGuard(final MethodVisitor adapter, int count)
	{
		Label classLabel = new Label();
		Label successLabel = new Label();
		
		// Expects local 1 to hold the String class-name argument, as in an instance
		// loadClass(String, boolean) or findClass(String, boolean, boolean). count grows by one
		// per emitted instruction, labels excluded, so the result is count + 15.
		count = count + 1;
		adapter.visitVarInsn(Opcodes.ALOAD, 1);
		count = count + 1;
		// A null name skips the guard, and the original method body runs.
		adapter.visitJumpInsn(Opcodes.IFNULL, classLabel);
		count = count + 1;
		
		adapter.visitVarInsn(Opcodes.ALOAD, 1);
		count = count + 1;
		adapter.visitLdcInsn("com.welbezo.bugtale.agent");
		count = count + 1;
		adapter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String",
				"startsWith", "(Ljava/lang/String;)Z", false);
		
		count = count + 1;
		adapter.visitJumpInsn(Opcodes.IFEQ, classLabel);
		count = count + 1;
		adapter.visitVarInsn(Opcodes.ALOAD, 1);
		count = count + 1;
		// Pushes forName's arguments: the name, initialize = true and a null loader, which
		// Class.forName takes as the bootstrap loader.
		adapter.visitInsn(Opcodes.ICONST_1);
		
		count = count + 1;
		adapter.visitInsn(Opcodes.ACONST_NULL);		
		count = count + 1;
		adapter.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName",
				"(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;", false);
		count = count + 1;
		// The copy feeds the null check: a non-null Class is returned at once, while a null result
		// is popped at successLabel before control falls through to the original code.
		adapter.visitInsn(Opcodes.DUP);
		count = count + 1;
		adapter.visitJumpInsn(Opcodes.IFNULL, successLabel);
		count = count + 1;
		adapter.visitInsn(Opcodes.ARETURN);	
		count = count + 1;
		adapter.visitJumpInsn(Opcodes.GOTO, classLabel);
		adapter.visitLabel(successLabel);
		count = count + 1;
		adapter.visitInsn(Opcodes.POP);
		adapter.visitLabel(classLabel);
		
		return count;
	}
}
