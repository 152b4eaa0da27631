/*
 * Describes one holder local in an instrumented method and emits the bytecode that fills and uses
 * it. The holder comes from invoking the descriptor's method on the frame object and is stored at
 * localIndex. emitStoreField copies method locals into numbered fields of the holder.
 * setLocalIndex must run before any emit call, because localIndex starts at -1.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * <p>
 * The definition of a local slot.
 * </p>
 */
public final class LocalSlot {
  private final SlotDescriptor slotDescriptor;
  private final Label label;
  private final int slotIndex;
  private int localIndex;
  private int allocated;

  public LocalSlot(SlotDescriptor sd, int i, Label label) {
    this.slotDescriptor = sd;
    this.slotIndex = i;
    this.label = label;
    this.localIndex = -1;
    this.allocated = 0;
  }

  public LocalSlot(SlotDescriptor sd, int i) {
    this(sd,i,new Label());
  }

  public final SlotDescriptor getSlotDescriptor() {
    return this.slotDescriptor;
  }

  public final int getSlotIndex() {
    return this.slotIndex;
  }

  public final void setLocalIndex(int i) {
    this.localIndex = i;
  }

  /**
   * Hands out indices 0 to frameSize - 1 in order, then returns -1 on every later call. With a
   * frame size of 2 the results are 0, 1, -1.
   */
  public final int allocateIndex() {
    if (allocated == slotDescriptor.getFrameSize()) {
      return -1;
    }
    return allocated++;
  }

  public final void emitInitialize(LocalsTrackingVisitor vl, int frameIndex) {
    vl.visitMappedVarInsn(Opcodes.ALOAD,frameIndex);
    vl.visitMethodInsn(Opcodes.INVOKEVIRTUAL,"com/welbezo/bugtale/agent/runtime/hooks/v2/" + "F2",this.slotDescriptor.getMethodName(),this.slotDescriptor.getMethodDescriptor(),false);
    vl.visitMappedVarInsn(Opcodes.ASTORE,this.localIndex);
    // The label is placed right after the store, so it marks the point where the holder local has
    // been set.
    vl.visitLabel(this.label);
  }

  public final void emitStoreField(LocalsTrackingVisitor vl, int m, int i) {
    vl.visitMappedVarInsn(Opcodes.ALOAD,this.localIndex);
    // The source local m goes through plain visitVarInsn, unlike the holder index. The target
    // field is fieldName plus i, such as i3.
    vl.visitVarInsn(this.slotDescriptor.getLoadOpcode(),m);
    vl.visitFieldInsn(Opcodes.PUTFIELD,this.slotDescriptor.getOwner(),this.slotDescriptor.getFieldName() + i,this.slotDescriptor.getDescriptor());
  }

  public final void emitStoreInt(LocalsTrackingVisitor vl, int vi, int index) {
    vl.visitVarInsn(this.slotDescriptor.getLoadOpcode(),vi);
    vl.visitMethodInsn(Opcodes.INVOKESTATIC,"com/welbezo/bugtale/agent/runtime/hooks/v2/LTF","sH", "(" + this.slotDescriptor.getDescriptor() + ")I",false);
    vl.visitMappedVarInsn(Opcodes.ISTORE,index);
  }

  public final Label getLabel() {
    return this.label;
  }
}
