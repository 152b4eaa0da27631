/*
 * Describes one kind of slot for LocalSlot. It holds the owner and field name prefix it writes to,
 * the method invoked to obtain the slot object, the opcode that loads a value, and how many
 * indices allocateIndex can hand out.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.FLC;

/**
 * <p>
 * A descriptor of a slot.
 * </p>
 */
public class SlotDescriptor {

  private final String owner;
  private final String descriptor;
  private final String methodName;
  private final String methodDescriptor;
  private final String fieldName;
  private final int loadOpcode;
  private int frameSize;
  private boolean wideMode;

  public SlotDescriptor(String owner, String descriptor, String methodName, String methodDescriptor, String fieldName, int opcode, int frameSize){
    this(owner,descriptor,methodName,methodDescriptor,fieldName,opcode,frameSize,false);
  }

  public SlotDescriptor(String owner, String descriptor, String methodName, String methodDescriptor, String fieldName, int opcode, int size, boolean wideMode){
    this.owner = owner;
    this.descriptor = descriptor;
    this.methodName = methodName;
    this.methodDescriptor = methodDescriptor;
    this.fieldName = fieldName;
    this.loadOpcode = opcode;
    this.frameSize = size;
    this.wideMode = wideMode;
  }

  public final String getOwner() {
    return this.owner;
  }

  public final String getDescriptor() {
    return this.descriptor;
  }

  public final String getMethodName() {
    return this.methodName;
  }

  public final String getMethodDescriptor() {
    return this.methodDescriptor;
  }

  public final String getFieldName() {
    return this.fieldName;
  }

  public final int getLoadOpcode() {
    return this.loadOpcode;
  }

  /**
   * A frameSize of -1 means it is computed from the descriptor on every call, without caching.
   * With descriptor J this returns FLC.gFLL() when wideMode is false and FLC.gLFLL() when it is
   * true.
   */
  public final int getFrameSize() {
    if(this.frameSize != -1){
      return this.frameSize;
    }
    return computeFrameSize(this.descriptor);
  }

  /**
   * Only L, I, J, F and D are handled. Any other first character, such as an array descriptor,
   * gives 0, which makes LocalSlot.allocateIndex return -1 at once.
   */
  private int computeFrameSize(String s) {
    int result = 0;
    switch (s.charAt(0)) {
      case 'L':
        result = wideMode ? FLC.gLFOL() : FLC.gFOL();
        break;
      case 'I':
        result = wideMode ? FLC.gLFIL() : FLC.gFIL();
        break;
      case 'J':
        result = wideMode ? FLC.gLFLL() : FLC.gFLL();
        break;
      case 'F':
        result = wideMode ? FLC.gLFFL() : FLC.gFFL();
        break;
      case 'D':
        result = wideMode ? FLC.gLFDL() : FLC.gFDL();
    }
    return result;
  }
}
