/*
 * Finds catch handlers in one method whose caught exception is stored to a local and then never
 * loaded, and adds each such handler's line to a set supplied by the caller. visitPreInsn numbers
 * the instructions, each label records the position and source line of the instruction that
 * follows it, and loads, stores, handler labels and object-typed local scopes are gathered as the
 * method streams by. Matching runs only in visitEnd, once all of these are known.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public final class HandlerLineVisitor extends MethodVisitor {

	private final Set outputLines;
	private final boolean useStartLine;
	/**
	 * Unique ids of labels that begin a typed catch handler.
	 */
	private final HashSet handlerLabels;
	/**
	 * Maps a label's unique id to the position of the next instruction and that instruction's
	 * source line.
	 */
	private final HashMap labelInfos;
	/**
	 * Maps a slot to the scopes declared for object-typed locals held in that slot.
	 */
	private final HashMap localRanges;
	/**
	 * Maps an instruction position to the slot an ASTORE at that position writes.
	 */
	private final HashMap storeSlots;
	private final TreeMap loadSlots;
	private int insnIndex;
	private LabelInfo pendingLabel;

	HandlerLineVisitor(Set set, boolean useLineStart) {
		super(Opcodes.ASM9);
		// Starting at -1 gives the first counted instruction position 0.
		insnIndex = -1;
		pendingLabel = null;
		outputLines = set;
		useStartLine = useLineStart;
		handlerLabels = new HashSet();
		labelInfos = new HashMap();
		localRanges = new HashMap();
		storeSlots = new HashMap();
		loadSlots = new TreeMap();
	}

	@Override
	public final void visitPreInsn(int opcode, int lineNumber) {
		insnIndex++;
		if (pendingLabel != null) {
			// Only the first instruction after a label sets its line. If two labels precede one
			// instruction, the second replaces the first as pending and the first keeps -1.
			pendingLabel.sourceLine = lineNumber;
			pendingLabel = null;
		}
	}

	@Override
	public final void visitLabel(Label label) {
		// A label points at the next instruction to be counted: after instruction 4 it records
		// position 5.
		Integer nextIndex = Integer.valueOf(insnIndex + 1);
		Integer id = Integer.valueOf(label.getUniqueId());
		LabelInfo info = new LabelInfo(nextIndex.intValue(),-1);
		pendingLabel = info;
		labelInfos.put(id, info);
	}

	@Override
	public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		// A null type is a catch-all handler, as used for finally, and is ignored.
		if (type == null) return;
		else {
			handlerLabels.add(Integer.valueOf(handler.getUniqueId()));
			return;
		}
	}

	@Override
	public final void visitVarInsn(int op, int slot) {
		// Only ALOAD and ASTORE are kept. Loads go in a TreeMap so a range of positions
		// can be queried.
		switch (op) {
			case Opcodes.ALOAD:
				loadSlots.put(Integer.valueOf(insnIndex), Integer.valueOf(slot));
				break;
			case Opcodes.ASTORE:
				storeSlots.put(Integer.valueOf(insnIndex), Integer.valueOf(slot));
				break;
		}
	}

	@Override
	public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int slot) {
		// Only descriptors starting with L are kept, so arrays and primitives are skipped.
		if (desc.charAt(0) != 'L') return;
		Integer slotObj = Integer.valueOf(slot);
		List ranges = (List)localRanges.get(slotObj);
		if (ranges == null) {
			ranges = new ArrayList();
			localRanges.put(slotObj, ranges);
		}
		LabelInfo startInfo = (LabelInfo) labelInfos.get(Integer.valueOf(start.getUniqueId()));
		LabelInfo endInfo = (LabelInfo) labelInfos.get(Integer.valueOf(end.getUniqueId()));
		// ASM visits local variable entries after the code, so both labels are already in
		// labelInfos.
		ranges.add(new LocalRange(startInfo.insnIndex, endInfo.insnIndex));
	}

	@Override
	public final void visitEnd() {
		collectHandlerLines();
	}

	private void collectHandlerLines() {
		Integer storeSlot;
		List ranges;
		for (Iterator iterator = handlerLabels.iterator(); iterator.hasNext(); ) {
			Integer labelId = (Integer)iterator.next();
			LabelInfo info = (LabelInfo)labelInfos.get(labelId);
			// With useStartLine the instruction position is reported instead of the source line.
			int lineNumber = useStartLine ? info.insnIndex : info.sourceLine;
			// A handler whose first instruction is not an ASTORE, such as one that pops the
			// exception, is skipped.
			if ((storeSlot = (Integer)storeSlots.get(Integer.valueOf(info.insnIndex))) == null) {
				continue;
			}
			// A store whose slot has no declared scope counts as never loaded.
			if ((ranges = (List)localRanges.get(storeSlot)) == null) {
				outputLines.add(Integer.valueOf(lineNumber));
				continue;
			}
			LocalRange match = null;
			for (Iterator rangeIterator = ranges.iterator(); rangeIterator.hasNext();) {
				LocalRange range = (LocalRange)rangeIterator.next();
				// The variable's scope begins right after the store, at the handler position plus
				// one.
				if (range.startInsn == info.insnIndex + 1) {
					match = range;
					break;
				}
			}
			if (match == null) {
				outputLines.add(Integer.valueOf(lineNumber));
			} else if (!loadSlots.subMap(Integer.valueOf(match.startInsn), Integer.valueOf(match.endInsn)).containsValue(storeSlot)) {
				outputLines.add(Integer.valueOf(lineNumber));
			}
		}
	}
}
