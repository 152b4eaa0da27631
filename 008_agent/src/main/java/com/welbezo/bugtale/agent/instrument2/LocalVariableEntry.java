/*
 * Holds one debug local variable and turns it into a five-int row plus a name for the locals
 * table. A row holds the variable index, an internal index, a type code, and the scope start and
 * end. The internal index is either the value passed in or one computed from the slot's position
 * and the field index.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.TT;

/**
 * <p>
 * A data structure for a local variable entity.
 * </p>
 */
public final class LocalVariableEntry {
  private int index;
  private byte typeCode;
  private int scopeStart;
  private int scopeEnd;
  private String name;
  private LocalSlot slot;
  private int fieldIndex;
  private int internalIndex;

  /**
   * LocalVariableTable passes the FrameLocal's local index as i4, the field index, and its own
   * last argument as i5, the stored internal index.
   */
  public LocalVariableEntry(int i, String s, byte b, int i2, int i3, LocalSlot ls, int i4, int i5) {
    this.index = i;
    this.name = s;
    this.typeCode = b;
    this.scopeStart = i2;
    this.scopeEnd = i3;
    this.slot = ls;
    this.fieldIndex = i4;
    this.internalIndex = i5;
  }

  public final void fillRow(int[] slots, String[] names, int i, int localCount) {
    // Row i starts at i times 5, so row 2 fills slots 10 to 14 and names[2].
    int current = i * 5;
    slots[current] = this.index;
    slots[current + 1] = TT.config.lM ? this.internalIndex : computeInternalIndex(localCount);
    slots[current + 2] = this.typeCode;
    slots[current + 3] = this.scopeStart;
    slots[current + 4] = this.scopeEnd;
    names[i] = this.name;
  }

  /**
   * Under TT.config.tOLM, a reference whose scope start is not -1 is moved past the frame: index 2 with
   * localCount 4 gives 7. Otherwise the list index sits above 5 bits of fieldIndex: localCount 4,
   * slot 1, field 3 gives (2<<5)|3 = 67.
   */
  private int computeInternalIndex(int localCount) {
    if (this.typeCode == 9 && TT.config.tOLM) {
      if (this.scopeStart == -1) {
        return this.index;
      }
      return this.index + localCount + 1;
    }
    int slotIndex = this.slot.getSlotIndex();
    // A negative slot index is kept as the list index; otherwise slots count from the end, so slot
    // 0 of 4 locals is list index 3.
    int listIndex = slotIndex >= 0 ? (localCount -1 - slotIndex) : this.slot.getSlotIndex();
    return listIndex << 5 | this.fieldIndex & 0x1f;
  }

  public final String describe(int localCount) {
    int slotIndex = this.slot.getSlotIndex();
    int listIndex = slotIndex >= 0 ? (localCount -1 - slotIndex) : this.slot.getSlotIndex();
    return new StringBuilder()
        .append("[index: ").append(this.index)
        .append(", name: ").append(this.name)
        .append(", internal index: ").append(computeInternalIndex(localCount))
        .append(", type: ").append(typeName(this.typeCode))
        .append(", scope: (").append(this.scopeStart).append(", ").append(this.scopeEnd).append("), list Index: ").append(listIndex)
        .append(", field Index: ").append(this.fieldIndex)
        .append("] ").toString();
  }

  /**
   * Codes match those that LocalVariableTable.typeCodeOf assigns; any value outside 0 to 9 is
   * reported as [ERROR].
   */
  private static String typeName(byte b) {
    switch(b) {
      case 0:
        return "[UNKNOWN]";
      case 1:
        return "boolean";
      case 2:
        return "byte";
      case 3:
        return "char";
      case 4:
        return "short";
      case 5:
        return "int";
      case 6:
        return "long";
      case 7:
        return "float";
      case 8:
        return "double";
      case 9:
        return "java.lang.Object";
      default:
        return "[ERROR]";
    }
  }
}
