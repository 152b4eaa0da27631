/*
 * Checks ASMUtil.getInsnNodeAt on a list holding a label, a line number node, ILOAD and IRETURN.
 */
package com.welbezo.common.util.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.VarInsnNode;

class ASMUtilTest {

    @Test
    void instructionIndexSkipsLabelsAndOptionallyLines() {
        InsnList insns = new InsnList();
        LabelNode label = new LabelNode();
        LineNumberNode line = new LineNumberNode(7, label);
        insns.add(label);
        insns.add(line);
        insns.add(new VarInsnNode(Opcodes.ILOAD, 0));
        insns.add(new InsnNode(Opcodes.IRETURN));

        // With the flag true, index 1 is expected to land on IRETURN, skipping both label and line
        // node. With false, index 0 is the line node, so only the label is skipped.
        assertEquals(Opcodes.IRETURN, ASMUtil.getInsnNodeAt(insns, 1, true).getOpcode());
        assertEquals(line, ASMUtil.getInsnNodeAt(insns, 0, false));
    }
}
