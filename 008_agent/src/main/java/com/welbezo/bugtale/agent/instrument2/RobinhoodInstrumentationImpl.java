package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

/**
 * Hooks GenericServlet.init(ServletConfig): slot 0 holds the servlet, the map key, and slot 1 its
 * config, whose servlet context is handed to RO.h.
 */
public final class RobinhoodInstrumentationImpl extends RobinhoodInstrumentation {
	@Override
	protected final Map createMethodMap() {
		return singletonMethods("javax/servlet/GenericServlet", "init(Ljavax/servlet/ServletConfig;)V");
	}

	@Override
	protected final ArgEmitter createStep() {
		return new InstructionStepAdapter(this);
	}

	@Override
	protected final int getDeploymentSlot() {
		return 1;
	}

	@Override
	protected final int checkServletsMap(MethodVisitor methodVisitor, int stackSize) {
		methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
		return stackSize + 1;
	}

	@Override
	protected final int addServletToMap(MethodVisitor methodVisitor, int stackSize) {
		methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
		methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/ServletConfig", "getServletContext",
				"()Ljavax/servlet/ServletContext;", true);
		return stackSize + 1;
	}
}
