/*
 * Sits in a method visitor chain and ensures a visitPreInsn call comes before each instruction it
 * forwards. An upstream visitPreInsn is passed on and sets a flag. The next instruction visit
 * clears that flag instead of emitting another event. An instruction with no pending event gets a
 * synthesized visitPreInsn carrying its opcode and -1.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * <p>
 * A method visitor that makes sure every instruction is preceded by a pre-instruction event.
 * </p>
 */
public final class PreInsnMethodVisitor extends MethodVisitor {

  private final IM methodInfo;
  /**
   * Only instruction visits clear this flag; labels, frames and line numbers pass through without
   * touching it. So an event sent before a label still counts for the instruction after that
   * label.
   */
  private boolean preInsnPending;

  public PreInsnMethodVisitor(MethodVisitor mv, IM mi) {
    super(Opcodes.ASM9, mv);
    this.methodInfo = mi;
    this.preInsnPending = false;
  }

  @Override
  public final void visitPreInsn(int i, int i2) {
    super.visitPreInsn(i,i2);
    this.preInsnPending = true;
  }

  @Override
  public final void visitFieldInsn(int i, String s, String s2, String s3) {
    emitPendingPreInsn(i);
    super.visitFieldInsn(i,s,s2,s3);
  }

  @Override
  public final void visitIincInsn(int i, int i2) {
    // Visit methods whose arguments carry no opcode pass the fixed opcode of their instruction
    // kind instead.
    emitPendingPreInsn(132);
    super.visitIincInsn(i,i2);
  }

  @Override
  public final void visitInsn(int i) {
    emitPendingPreInsn(i);
    super.visitInsn(i);
  }

  @Override
  public final void visitIntInsn(int i, int i2) {
    emitPendingPreInsn(i);
    super.visitIntInsn(i,i2);
  }

  @Override
  public final void visitInvokeDynamicInsn(String s, String s2, Handle h, Object[] objects) {
    emitPendingPreInsn(186);
    super.visitInvokeDynamicInsn(s,s2,h,objects);
  }

  @Override
  public final void visitJumpInsn(int i, Label label) {
    emitPendingPreInsn(i);
    super.visitJumpInsn(i,label);
  }

  @Override
  public final void visitLdcInsn(Object o) {
    emitPendingPreInsn(18);
    super.visitLdcInsn(o);
  }

  @Override
  public final void visitLookupSwitchInsn(Label label, int[] ints, Label[] labels) {
    emitPendingPreInsn(171);
    super.visitLookupSwitchInsn(label,ints,labels);
  }

  @Override
  public final void visitMethodInsn(int i, String s, String s2, String s3, boolean b) {
    emitPendingPreInsn(i);
    super.visitMethodInsn(i,s,s2,s3,b);
  }

  @Override
  public final void visitMultiANewArrayInsn(String s, int i) {
    emitPendingPreInsn(197);
    super.visitMultiANewArrayInsn(s,i);
  }

  @Override
  public final void visitTableSwitchInsn(int i, int i2, Label label, Label[] labels) {
    emitPendingPreInsn(170);
    super.visitTableSwitchInsn(i,i2,label,labels);
  }

  @Override
  public final void visitTypeInsn(int i, String s) {
    emitPendingPreInsn(i);
    super.visitTypeInsn(i,s);
  }

  @Override
  public final void visitVarInsn(int i, int i2) {
    emitPendingPreInsn(i);
    super.visitVarInsn(i,i2);
  }

  /**
   * With upstream events preInsn(X), insn, insn, the output is preInsn(X), insn,
   * preInsn(opcode,-1), insn.
   */
  private void emitPendingPreInsn(int i) {
    if(this.preInsnPending) {
      this.preInsnPending = false;
      return;
    }
    super.visitPreInsn(i,-1);
  }
}
