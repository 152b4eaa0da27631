package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Holds back every try-catch entry and emits them sorted, because the JVM takes the first matching
 * entry in table order.
 */
final class TryCatchSortingMethodVisitor extends MethodVisitor {
	private final ArrayList pendingTryCatchBlocks = new ArrayList();

	public TryCatchSortingMethodVisitor(MethodVisitor methodVisitor) {
		super(Opcodes.ASM9, methodVisitor);
	}

	@Override
	public final void visitMaxs(int maxStack, int maxLocals) {
		// Runs after all labels are visited, so their offsets are set, and before super.visitMaxs.
		this.sortAndEmitTryCatchBlocks();
		super.visitMaxs(maxStack, maxLocals);
	}

	@Override
	public final void visitTryCatchBlock(Label start, Label end, Label handler, String exception) {
		this.pendingTryCatchBlocks.add(new TryCatchRange(start, end, handler, exception));
	}

	private void sortAndEmitTryCatchBlocks() {
		if (!this.pendingTryCatchBlocks.isEmpty()) {
			Collections.sort(this.pendingTryCatchBlocks);
			Iterator iterator = this.pendingTryCatchBlocks.iterator();

			while (iterator.hasNext()) {
				TryCatchRange range;
				(range = (TryCatchRange) iterator.next()).visitTryCatch(this.mv);
			}

		}
	}
}
