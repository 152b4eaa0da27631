/*
 * Measures one method and adds text to a map shared across methods. It counts visitPreInsn events
 * as instructions and keeps the value last passed to visitCodeLength. On visitEnd it writes the
 * combined report back under its key.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * <p>
 * A method visitor for the size of bytecode.
 * </p>
 */
public final class BytecodeSizeMethodVisitor extends MethodVisitor {

  private final HashMap sizeMap;
  private final String key;
  private int instructionCount;
  private int codeSize;
  private String report;

  public BytecodeSizeMethodVisitor(MethodVisitor mv, HashMap hm, String key, String s) {
    super(Opcodes.ASM9, mv);
    this.sizeMap = hm;
    this.key = key;
    this.instructionCount = 0;
    this.codeSize = 0;
    // Continues any report already stored under this key. Two passes with suffixes "A " and "B "
    // give "A bytecode size: 40, number of instructions: 12B bytecode size: ...", and codeSize
    // stays 0 if visitCodeLength never arrives.
    report = (String)hm.get(key);
    if (report == null) {
      report = "";
    }
    report+=s;
  }

  @Override
  public final void visitPreInsn(int i, int i2) {
    super.visitPreInsn(i,i2);
    this.instructionCount++;
  }

  @Override
  public final void visitCodeLength(int i) {
    super.visitCodeLength(i);
    this.codeSize = i;
  }

  @Override
  public final void visitEnd() {
    super.visitEnd();
    this.report += "bytecode size: " + this.codeSize + ", number of instructions: " + this.instructionCount;
    this.sizeMap.put(key,report);
  }
}
