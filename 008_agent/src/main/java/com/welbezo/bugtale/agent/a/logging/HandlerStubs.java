/*
 * Exposes public static entry points whose NAME and DESC constants give each method's name and JVM
 * descriptor, with INTERNAL_NAME as the owner, in the form ASM method instructions take. Each stub
 * does nothing but forward its arguments to CH or EH. The two-argument Lite overloads pass 0 as
 * the local hash. The constants must be kept in step with the method signatures below if either
 * changes.
 */
package com.welbezo.bugtale.agent.a.logging;

import com.welbezo.bugtale.agent.codec.tvm.CH;
import com.welbezo.bugtale.agent.codec.tvm.EH;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class HandlerStubs {
	/**
	 * The slash-separated class name that ASM's Type.getInternalName yields, e.g.
	 * com/welbezo/bugtale/agent/a/logging/HandlerStubs.
	 */
	public static final String INTERNAL_NAME = Type.getInternalName(HandlerStubs.class);

	public static final String CH_CATCH_HANDLER_NAME = "CHhC";
	public static final String CH_CATCH_HANDLER_DESC = "(Ljava/lang/Throwable;Ljava/lang/Object;)V";
	public static final String CH_CATCH_HANDLER_LITE_NAME = "CHhCL";
	public static final String CH_CATCH_HANDLER_LITE_DESC = "(Ljava/lang/Throwable;I)V";
	/**
	 * Selects the three-argument CHhCL overload; CH_CATCH_HANDLER_LITE_DESC selects the
	 * two-argument one under the same name.
	 */
	public static final String CH_CATCH_HANDLER_LITE_LOCAL_HASH_DESC = "(Ljava/lang/Throwable;II)V";

	public static final String CH_FINALLY_HANDLER_NAME = "CHhF";
	public static final String CH_FINALLY_HANDLER_DESC = "(Ljava/lang/Throwable;Ljava/lang/Object;)V";
	public static final String CH_FINALLY_HANDLER_LITE_NAME = "CHhFL";
	public static final String CH_FINALLY_HANDLER_LITE_DESC = "(Ljava/lang/Throwable;I)V";
	/**
	 * Same split for CHhFL: this descriptor picks the overload taking an explicit local hash.
	 */
	public static final String CH_FINALLY_HANDLER_LITE_LOCAL_HASH_DESC = "(Ljava/lang/Throwable;II)V";

	public static final String CH_THREAD_UNCAUGHT_HANDLER_NAME = "CHhTU";
	public static final String CH_THREAD_UNCAUGHT_HANDLER_DESC = "(Ljava/lang/Throwable;)V";

	public static final String EH_EX_HANDLER_NAME = "EHh";
	public static final String EH_EX_HANDLER_DESC = "(Ljava/lang/Throwable;)V";
	public static final String EH_CTOR_EX_HANDLER_NAME = "EHcH";
	public static final String EH_CTOR_EX_HANDLER_DESC = "(Ljava/lang/Throwable;)V";
	public static final String EH_INCREMENT_EX_CTOR_COUNT_NAME = "EHieNCC";
	/**
	 * The count stubs take no arguments, hence the ()V descriptor.
	 */
	public static final String EH_INCREMENT_EX_CTOR_COUNT_DESC = "()V";
	public static final String EH_DECREMENT_EX_CTOR_COUNT_NAME = "EHdeNCC";
	public static final String EH_DECREMENT_EX_CTOR_COUNT_DESC = "()V";

	public static void EHh(Throwable t) {
		EH.h(t);
	}

	public static void EHcH(Throwable t) {
		EH.cH(t);
	}

	public static void EHieNCC() {
		EH.ieNCC();
	}

	public static void EHdeNCC() {
		EH.deNCC();
	}

	public static void CHhC(Throwable t, Object frame) {
		CH.hC(t, frame);
	}

	public static void CHhCL(Throwable t, int frameIndex) {
		// Supplies 0 as the local hash, so a call matching CH_CATCH_HANDLER_LITE_DESC reaches
		// CH.hCL just as the three-argument form would with 0.
		CH.hCL(t, frameIndex, 0);
	}

	public static void CHhCL(Throwable t, int frameIndex, int localHash) {
		CH.hCL(t, frameIndex, localHash);
	}

	public static void CHhCL3(Throwable t, int id, int offset) {
		CH.hCL3(t, id, offset);
	}

	public static void CHhF(Throwable t, Object frame) {
		CH.hF(t, frame);
	}

	public static void CHhFL(Throwable t, int frameIndex) {
		// Like the two-argument CHhCL, fills in 0 for the local hash.
		CH.hFL(t, frameIndex, 0);
	}

	public static void CHhFL(Throwable t, int frameIndex, int localHash) {
		CH.hFL(t, frameIndex, localHash);
	}

	public static void CHhFL3(Throwable t, int id, int offset) {
		CH.hFL3(t, id, offset);
	}

	public static void CHhTU(Throwable t) {
		CH.hTU(t);
	}
}
