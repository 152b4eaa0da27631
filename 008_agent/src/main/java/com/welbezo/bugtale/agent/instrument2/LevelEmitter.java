package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * The level values a logging advice pushes for LogAdviceBase. Each returns the instruction count
 * advanced by what it emitted.
 */
public interface LevelEmitter
{
	/** Pushes the level as the int that XLLC.sl scores. */
	int emitIntValue(MethodVisitor mv, int count);

	/** Pushes the remaining arguments of CH.l. */
	int emitLevel(MethodVisitor mv, int count);
}
