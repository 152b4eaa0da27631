/*
 * Collects the debug local-variable rows of one method frame and registers them as parallel int
 * and string arrays. advanceFrame and markLabel tie each label to a frame count. Each addLocal
 * call resolves a FrameSlot from the AbstractFrame by the variable's type and records a
 * LocalVariableEntry whose start and end come from those counts. register and toString then walk
 * the entries in insertion order.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.a.logging.HeaplessInstrumenter;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * A data structure for the local variables.
 * </p>
 */
public final class LocalVariableTable {

  private final AbstractFrame frameContext;
  /**
   * Maps a local index to a map from normalized descriptor to FrameSlot, so one index used as an
   * int and as an object keeps two storage entries.
   */
  private final HashMap localsByIndex;
  /**
   * Maps a label's unique id to the value currentFrame had when markLabel ran.
   */
  private final HashMap labelOffsets;
  private final ArrayList entries;
  private int maxLocals;
  /**
   * Starts at -1, so labels marked before the first advanceFrame map to -1.
   */
  private int currentFrame;

  public LocalVariableTable(AbstractFrame frameContext) {
    this.frameContext = frameContext;
    this.localsByIndex = new HashMap();
    this.labelOffsets = new HashMap();
    this.entries = new ArrayList();
    this.maxLocals = 0;
    this.currentFrame = -1;
  }

  /**
   * When one index holds several types, which FrameSlot comes back depends on HashMap iteration
   * order. An index whose map stayed empty also yields null.
   */
  public final FrameSlot getAnyLocalAt(int i) {
    HashMap hm = (HashMap)this.localsByIndex.get(i);
    if (hm != null && !hm.isEmpty()) {
      return (FrameSlot)hm.values().iterator().next();
    }
    return null;
  }

  /**
   * The type key must already be normalized: a boolean local is found under "I" and a String local
   * under the Object descriptor.
   */
  public final FrameSlot getLocal(int i, String s) {
    HashMap hm = (HashMap)this.localsByIndex.get(i);
    if (hm == null) {
      return null;
    }
    return (FrameSlot)hm.get(s);
  }

  public final void advanceFrame() {
    this.currentFrame++;
  }

  public final void markLabel(Label label) {
    this.labelOffsets.put(label.getUniqueId(),this.currentFrame);
  }

  public final void addLocal(String s, String s2, Label label, Label label2, int i, int i2) {
    addLocalTracked(s,s2,label,label2,i,i2,false);
  }

  public final void addLocalTracked(String s, String s2, Label label, Label label2, int i, int i2, boolean trackLiteFrame) {
    FrameSlot ls = null;
    boolean toReferenceCache = false;
    // maxLocals grows even when the frame discards locals and nothing else gets recorded.
    this.maxLocals = Math.max(this.maxLocals,i);
    if(frameContext.discardsLocals()) {
      return;
    }
    HashMap hm = (HashMap)this.localsByIndex.get(i);
    String normalizedType = normalizeDescriptor(s2);
    if (hm == null) {
      hm = new HashMap();
      this.localsByIndex.put(i,hm);
    } else {
      // Another variable at this index with the same normalized type reuses the FrameSlot but
      // still gets its own row.
      ls = (FrameSlot)hm.get(normalizedType);
      if(ls != null) {
        addLocalEntry(ls,s,s2,label,label2,i,i2);
        return;
      }
    }
    // A descriptor starting with any other character leaves ls null, so nothing is recorded,
    // although an empty map may remain for this index.
    switch (s2.charAt(0)){
      case 'I':
      case 'S':
      case 'B':
      case 'C':
      case 'Z':
        ls = frameContext.getIntEntry(i);
        break;
      case 'F':
        ls = frameContext.getFloatEntry(i);
        break;
      case 'J':
        ls = frameContext.getLongEntry(i);
        break;
      case 'D':
        ls = frameContext.getDoubleEntry(i);
        break;
      case '[':
      case 'L':
        ls = frameContext.getObjectEntry(i);
        // With TT.config.tOLM set, reference locals are not cached below, so each one gets a fresh
        // getObjectEntry result.
        toReferenceCache = TT.config.tOLM;
    }
    if(ls == null) {
      return;
    }
    if(trackLiteFrame && frameContext instanceof LiteFrame) {
      ls.setLiteFrame((LiteFrame)frameContext);
    }
    if (!toReferenceCache) {
      hm.put(normalizedType,ls);
    }
    addLocalEntry(ls,s,s2,label,label2,i,i2);
  }

  /**
   * Collapses sub-int types to "I" and all references and arrays to the Object descriptor, while
   * long, float and double keep their own keys. As a result "Ljava/lang/String;" and "[I" at one
   * index share a FrameSlot.
   */
  private static String normalizeDescriptor(String s) {
    switch (s.charAt(0)){
      case 'I':
      case 'S':
      case 'B':
      case 'C':
      case 'Z':
        return "I";
      case 'F':
      case 'J':
      case 'D':
        return s;
      case '[':
      case 'L':
        return "Ljava/lang/Object;";
    }
    return "N/A";
  }

  public final void updateMaxLocals(int i) {
    this.maxLocals = Math.max(i,this.maxLocals);
  }

  /**
   * Codes run from 1 to 9 for boolean, byte, char, short, int, long, float, double and reference,
   * in that order. Any other first character gives 0.
   */
  private static byte typeCodeOf(String s) {
    switch(s.charAt(0)){
      case 'Z':
        return 1;
      case 'C':
        return 3;
      case 'B':
        return 2;
      case 'S':
        return 4;
      case 'I':
        return 5;
      case 'F':
        return 7;
      case 'J':
        return 6;
      case 'D':
        return 8;
      case 'L':
      case '[':
        return 9;
    }
    return 0;
  }

  /**
   * Both labels must have been marked: otherwise the Integer lookup is null and unboxing throws
   * NullPointerException. Marked counts shift up by one, so start 3 and end 7 become 4 and 8. A
   * start of -1 stays -1 and forces the end to -2.
   */
  private void addLocalEntry(FrameSlot ls, String s, String s2, Label label, Label label2, int i, int i2) {
    int i3 = (int)((Integer)this.labelOffsets.get(label.getUniqueId()));
    int i4 = (int)((Integer)this.labelOffsets.get(label2.getUniqueId()));
    if (i3 >= 0) {
      i3++;
    } else {
      i4 = -2;
    }
    if (i4 >= 0){
      i4++;
    }
    this.entries.add(new LocalVariableEntry(i,s,typeCodeOf(s2),i3,i4,ls.getSlot(),ls.getLocalIndex(),i2));
  }

  /**
   * Each entry fills five ints, so three entries give a 15-int array. With TT.config.eNC, M is also
   * called only when TT.config.cC is set.
   */
  public final void register(int i, int i2, int i3) {
    int i5 = this.frameContext.getLocalCount();
    String[] strings = new String[this.entries.size()];
    // Row numbers count up from 0 in iteration order, and each fillRow call also gets the frame's
    // local count.
    int[] frameSlots = new int[this.entries.size() * 5];
    int i4 = 0;
    Iterator it = this.entries.iterator();
    while(it.hasNext()) {
      ((LocalVariableEntry)it.next()).fillRow(frameSlots,strings,i4++,i5);
    }
    if(TT.config.eNC) {
      TT.tvmOperations.registerLocalsTable(i, frameSlots, strings, i2, i3);
      if (!TT.config.cC)
        return;
    }
    HeaplessInstrumenter.registerLocalsTable(i, frameSlots, strings, i2, i3);
  }

  public final String toString() {
    LocalVariableTable lvt = this;
    StringBuilder builder = new StringBuilder();
    int i = lvt.frameContext.getLocalCount();
    builder.append("locals table (");
    builder.append("frame id: ").append(lvt.frameContext.getFrameId());
    builder.append(", type: ").append(lvt.frameContext.getTypeName());
    builder.append("): ");
    Iterator it = lvt.entries.iterator();
    while(it.hasNext()) {
      builder.append(((LocalVariableEntry)it.next()).describe(i));
    }
    if(lvt.entries.isEmpty()) {
      builder.append("[no locals - none or missing debug symbols] ");
    }
    return builder.toString();
  }
}
