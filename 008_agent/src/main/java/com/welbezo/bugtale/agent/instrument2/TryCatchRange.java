/*
 * Keeps one try-catch block's labels and type so it can be ordered by label offsets and replayed
 * to a visitor later.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class TryCatchRange implements Comparable {
	private Label startLabel;
	private Label endLabel;
	private Label handlerLabel;
	private String exceptionType;

	public TryCatchRange(Label start, Label end, Label handler, String exception) {
		this.startLabel = start;
		this.endLabel = end;
		this.handlerLabel = handler;
		this.exceptionType = exception;
	}

	public final void visitTryCatch(MethodVisitor methodVisitor) {
		methodVisitor.visitTryCatchBlock(this.startLabel, this.endLabel, this.handlerLabel, this.exceptionType);
	}

	// Disjoint ranges keep their code order; overlapping ones put the inner range first.
	private int compareRange(TryCatchRange other) {
		if (this.startLabel.getOffset() > other.endLabel.getOffset()) {
			return 1;
		} else if (other.startLabel.getOffset() > this.endLabel.getOffset()) {
			return -1;
		} else {
			// Example: outer 0 to 20 and inner 5 to 10 overlap; comparing inner to outer gives 0 -
			// 5 = -5, so inner sorts first. With equal starts the shorter range comes first.
			int startDiff = other.startLabel.getOffset() - this.startLabel.getOffset();
			return startDiff != 0 ? startDiff : this.endLabel.getOffset() - other.endLabel.getOffset();
		}
	}

	@Override
	public final int compareTo(Object obj) {
		// Anything other than a TryCatchRange throws ClassCastException.
		return this.compareRange((TryCatchRange) obj);
	}
}
