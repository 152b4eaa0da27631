/*
 * Index table that runs LogbackVersionScanner over each analyzed class, so its index records which
 * Logback MDC adapter field layout was seen.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;

public final class VersionDetector extends SlotIndexRegistry {

	@Override
	public final void analyze(ClassReader rdr) {
		ClassVisitor cv = new LogbackVersionScanner(this);
		rdr.accept(cv, 0);
	}
}
