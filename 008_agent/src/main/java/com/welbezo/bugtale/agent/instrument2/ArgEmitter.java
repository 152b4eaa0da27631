package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Code InjectorAdapter writes at the start of a method. Returns the instruction count advanced by
 * what it emitted.
 */
public interface ArgEmitter
{
	int emit(int count, MethodVisitor mv);
}
