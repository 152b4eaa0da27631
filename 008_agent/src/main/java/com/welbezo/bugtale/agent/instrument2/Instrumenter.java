package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Entry and exit code that DelegatingInstrumenter hands on. Each returns the instruction count
 * advanced by what it emitted.
 */
public interface Instrumenter
{
	int emitMethodCode(MethodVisitor mv, int count);

	int emitFlagCode(MethodVisitor mv, int count);
}
