package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Writes a hook-holder class: the subclass's fields and static initializer, a static getter of
 * the instance, and the enter, exit and error hooks as no-argument instance methods.
 */
public abstract class AbstractCodeWriter
{
	public static final String GETTER_METHOD_NAME = "getInstance";
	public static final String ENTER_METHOD_NAME = "enter";
	public static final String EXIT_METHOD_NAME = "exit";
	public static final String ERROR_METHOD_NAME = "error";

	/**
	 * Internal, slash-separated name of the class being written.
	 */
	protected final String ownerName;

	protected AbstractCodeWriter(String ownerName)
	{
		this.ownerName = ownerName;
	}

	/**
	 * Version 49 carries no stack map frames, so the ClassWriter computes nothing and every
	 * method gives its own maxs.
	 */
	public final byte[] generate()
	{
		ClassWriter cw = new ClassWriter(0);
		cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_SYNTHETIC, ownerName, null, "java/lang/Object", null);
		emitFields(cw);
		emitStaticInit(cw);

		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, "<init>", "()V", null, null);
		mv.visitCode();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(1, 1);
		mv.visitEnd();

		mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, GETTER_METHOD_NAME, "()L" + ownerName + ";", null, null);
		mv.visitCode();
		emitGetter(mv);
		mv.visitMaxs(1, 0);
		mv.visitEnd();

		writeHook(cw, ENTER_METHOD_NAME);
		writeHook(cw, EXIT_METHOD_NAME);
		writeHook(cw, ERROR_METHOD_NAME);

		cw.visitEnd();
		return cw.toByteArray();
	}

	private void writeHook(ClassWriter cw, String name)
	{
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, name, "()V", null, null);
		mv.visitCode();
		if (name == ENTER_METHOD_NAME)
		{
			emitEnterHook(mv);
			mv.visitInsn(Opcodes.RETURN);
			emitEnterMaxs(mv);
		}
		else if (name == EXIT_METHOD_NAME)
		{
			emitExitHook(mv);
			mv.visitInsn(Opcodes.RETURN);
			emitExitMaxs(mv);
		}
		else
		{
			emitErrorHook(mv);
			mv.visitInsn(Opcodes.RETURN);
			emitErrorMaxs(mv);
		}
		mv.visitEnd();
	}

	protected abstract void emitFields(ClassWriter cw);

	/** Writes the whole of <clinit>. */
	protected abstract void emitStaticInit(ClassWriter cw);

	/** Writes the getter's code, up to and including its return. */
	protected abstract void emitGetter(MethodVisitor mv);

	protected abstract void emitEnterHook(MethodVisitor mv);

	protected abstract void emitEnterMaxs(MethodVisitor mv);

	protected abstract void emitExitHook(MethodVisitor mv);

	protected abstract void emitExitMaxs(MethodVisitor mv);

	protected abstract void emitErrorHook(MethodVisitor mv);

	protected abstract void emitErrorMaxs(MethodVisitor mv);
}
