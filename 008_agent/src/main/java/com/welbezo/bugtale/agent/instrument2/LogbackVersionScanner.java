/*
 * Reports which thread-local field the LogbackMDCAdapter class declares, and only that class. It
 * records 1 in the VersionDetector for an InheritableThreadLocal named copyOnInheritThreadLocal
 * and 2 for a ThreadLocal named copyOnThreadLocal. If both fields are present, the later-visited
 * one's value is the last put.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

final class LogbackVersionScanner extends ClassVisitor {

	private String className;
	private VersionDetector detector;

	public LogbackVersionScanner(VersionDetector indexTable) {
		super(Opcodes.ASM9);
		detector = indexTable;
	}

	@Override
	public final FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		if ("ch/qos/logback/classic/util/LogbackMDCAdapter".equals(className)) {
			if ("copyOnInheritThreadLocal".equals(name) && 
				"Ljava/lang/InheritableThreadLocal;".equals(desc)) 
			{
				detector.putIndex(className, Integer.valueOf(1));
			} else if ("copyOnThreadLocal".equals(name) && 
				"Ljava/lang/ThreadLocal;".equals(desc)) 
			{
				detector.putIndex(className, Integer.valueOf(2));
			}
		}
		// No delegate was given, so this returns null and ASM skips the field's contents.
		return super.visitField(access, name, desc, signature, value);
	}

	@Override
	public final void visit(int version, int flags, String name, String signature, String superName, String interfaces[]) {
		// ASM calls visit before any visitField, so className is set before the fields are
		// checked.
		className = name;
	}
}
