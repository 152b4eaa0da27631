package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/**
 * Tracks each catch-all handler from its first instruction to its first athrow. The state ints
 * follow ScanState.
 */
public final class FinallyRangeVisitor extends MethodVisitor {
	private final ArrayList ranges;
	private final Stack handlerStack;
	private final HashSet handlerLabels;
	private final boolean trackOffsets;
	private int state;
	private int insnCounter;

	public FinallyRangeVisitor(ArrayList ranges, boolean trackOffsets) {
		super(Opcodes.ASM9);
		this.ranges = ranges;
		this.handlerStack = new Stack();
		this.handlerLabels = new HashSet();
		this.trackOffsets = trackOffsets;
		this.state = 3;
		this.insnCounter = 0;
	}

	@Override
	public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		if (type == null) {
			// Only entries with a null type, the catch-all ones, mark finally handlers.
			this.handlerLabels.add(handler.getUniqueId());
		}

	}

	@Override
	public final void visitLabel(Label label) {
		Integer uniqueId = label.getUniqueId();
		if (this.handlerLabels.contains(uniqueId)) {
			this.state = 1;
		}

	}

	// Records a (handler start, athrow + 1) pair for every catch-all handler.
	@Override
	public final void visitPreInsn(int opcode, int offset) {
		int index;
		index = offset;
		// With trackOffsets set, positions count visited instructions rather than bytecode
		// offsets.
		if (this.trackOffsets) {
			index = this.insnCounter++;
		}

		// A handler label inside an open finally pushes again, so nested handlers close innermost
		// first.
		if (this.state == 1) {
			this.handlerStack.push(Integer.valueOf(index));
			this.state = 2;
		}

		// A handler at 10 with athrow at 25 records 10 and 26.
		if (opcode == Opcodes.ATHROW && this.state == 2) {
			this.ranges.add(this.handlerStack.pop());
			this.ranges.add(Integer.valueOf(index + 1));
			// Stays IN_FINALLY while outer handlers are still open.
			this.state = this.handlerStack.empty() ? 3 : 2;
		}

	}

	@Override
	public final void visitEnd() {
		super.visitEnd();
		// Handlers that never reached an athrow are only logged, never recorded.
		if (!this.handlerStack.empty()) {
			LoggerUtil.error("EHL (RT): Failed to find finally end for " + this.handlerStack.size() + " handlers.");
		}

	}
}
