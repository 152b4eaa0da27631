package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * The steps of one logging framework that AbstractPatchSite.writeLogCapture emits around a log
 * call. Each returns the instruction count advanced by what it emitted.
 */
public interface LogLevelWriter
{
	/**
	 * Jumps to the label when the level is missing or below warn.
	 */
	int writeWarnLevelCheck(MethodVisitor mv, int count, Label label);

	/** Pushes the message. */
	int writeGetMessage(MethodVisitor mv, int count);

	/** Pushes the level as an int. */
	int writeGetLevelValue(MethodVisitor mv, int count);

	/** Pushes the Throwable, or null. */
	int writeGetThrown(MethodVisitor mv, int count);

	/** Consumes the String on the stack and makes it the logged message. */
	int writeMessageInject(MethodVisitor mv, int count);
}
