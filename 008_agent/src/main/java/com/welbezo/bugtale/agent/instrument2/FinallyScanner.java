package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

/**
 * Collects finally ranges for the one method whose name equals ownerName and whose descriptor
 * equals methodName.
 */
public final class FinallyScanner extends ClassVisitor {
	private final String ownerName;
	private final String methodName;
	private final ArrayList rangeOffsets;
	private final boolean debugEnabled;

	public FinallyScanner(String ownerName, String methodName, boolean debugEnabled) {
		super(Opcodes.ASM9);
		this.ownerName = ownerName;
		this.methodName = methodName;
		this.rangeOffsets = new ArrayList();
		this.debugEnabled = debugEnabled;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String description, String signature,
			String[] exceptions) {
				// Returning null skips every other method, so only the target method is scanned.
				return name.equals(this.ownerName) && description.equals(this.methodName)
						? new FinallyRangeVisitor(this.rangeOffsets, this.debugEnabled)
						: null;
	}

	/**
	 * Flat start and exclusive-end pairs. For example, {10, 26, 40, 55} is two ranges. The array
	 * is empty when none were found.
	 */
	public final int[] getRangeOffsets() {
		int[] offsets = new int[this.rangeOffsets.size()];

		for (int i = 0; i < offsets.length; ++i) {
			offsets[i] = ((Integer) this.rangeOffsets.get(i)).intValue();
		}

		return offsets;
	}
}
