/*
 * Declares the abstract operations the runtime relies on: frame ids, locals-table registration,
 * frame-list repair and popping, stack and hit hashing, frame node allocation and slot
 * descriptors. It also holds two static key arrays shared by all subclasses. Every operation is
 * abstract, so its behaviour comes entirely from the subclass that is registered.
 */
package com.welbezo.bugtale.agent.a.logging;

import com.welbezo.bugtale.agent.runtime.hooks.v2.AllocTag;
import com.welbezo.bugtale.agent.memory.FrameNode;
import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;

/**
 * Operations on frames, locals tables and stack hashes. TT keeps the registered
 * instance and calls initializeNativeMethods during native setup.
 */
public abstract class TVMOperations {
  /**
   * The final modifier fixes only the array reference; its two elements can still be written by
   * any code, and every subclass sees the same values.
   */
  public static final long[] hashSeeds = new long[2];
  
  /**
   * Thirty-two entries. Protected access lets subclasses and classes of this package read them.
   */
  protected static final long[] nativeHashKeys = new long[32];
  
  public abstract int getMaxArg(int index, int count);
  
  public abstract long getFrameId(int classId, String name);
  
  public abstract void registerLocalsTable(int classId, int[] slots, String[] names, int methodIndex, int count);
  
  public abstract void setClassHasInvokeCalls(int classId, String name);
  
  public abstract void fixFramesList(int depth, long frameId);
  
  /**
   * These overloads take the same depth but locate frames by a frame id in one case and by a
   * Thread in the other.
   */
  public abstract void fixFramesList(int depth, Thread thread);
  
  public abstract void popToMe(FrameNode frame);
  
  public abstract void popToMe(long frameId);
  
  public abstract void popAll();
  
  public abstract long hashHitBasic(Thread thread, int id, long hash);
  
  public abstract long hashHitExtended(Thread thread, int id, long hash);
  
  public abstract long hashHitExtendedCommon(Thread thread, long hash, int id, long first, long second);
  
  public abstract long hashStack(Thread thread, int depth);
  
  public abstract boolean isHitless(Object target);
  
  public abstract FrameNode newInstance(AllocTag tag);
  
  public abstract void initializeNativeMethods();
  
  /**
   * Fifteen descriptor getters follow, five each under the f, lf and single-letter-l prefixes, one
   * per type: int, object, long, float and double.
   */
  public abstract SlotDescriptor fIntType();
  
  public abstract SlotDescriptor fObjectType();
  
  public abstract SlotDescriptor fLongType();
  
  public abstract SlotDescriptor fFloatType();
  
  public abstract SlotDescriptor fDoubleType();
  
  public abstract SlotDescriptor lfIntType();
  
  public abstract SlotDescriptor lfObjectType();
  
  public abstract SlotDescriptor lfLongType();
  
  public abstract SlotDescriptor lfFloatType();
  
  public abstract SlotDescriptor lfDoubleType();
  
  public abstract SlotDescriptor ilType();
  
  public abstract SlotDescriptor flType();
  
  public abstract SlotDescriptor llType();
  
  public abstract SlotDescriptor dlType();
  
  public abstract SlotDescriptor olType();
  
  // Key values are placeholders.
  static {
    // Both arrays are filled here, during class initialization, so the values are in place before
    // any subclass instance is created.
    hashSeeds[0] = 0L;
    hashSeeds[1] = 0L;
    nativeHashKeys[0] = 0L;
    nativeHashKeys[1] = 0L;
    nativeHashKeys[2] = 0L;
    nativeHashKeys[3] = 0L;
    nativeHashKeys[4] = 0L;
    nativeHashKeys[5] = 0L;
    nativeHashKeys[6] = 0L;
    nativeHashKeys[7] = 0L;
    nativeHashKeys[8] = 0L;
    nativeHashKeys[9] = 0L;
    nativeHashKeys[10] = 0L;
    nativeHashKeys[11] = 0L;
    nativeHashKeys[12] = 0L;
    nativeHashKeys[13] = 0L;
    nativeHashKeys[14] = 0L;
    nativeHashKeys[15] = 0L;
    nativeHashKeys[16] = 0L;
    nativeHashKeys[17] = 0L;
    nativeHashKeys[18] = 0L;
    nativeHashKeys[19] = 0L;
    nativeHashKeys[20] = 0L;
    nativeHashKeys[21] = 0L;
    nativeHashKeys[22] = 0L;
    nativeHashKeys[23] = 0L;
    nativeHashKeys[24] = 0L;
    nativeHashKeys[25] = 0L;
    nativeHashKeys[26] = 0L;
    nativeHashKeys[27] = 0L;
    nativeHashKeys[28] = 0L;
    nativeHashKeys[29] = 0L;
    nativeHashKeys[30] = 0L;
    nativeHashKeys[31] = 0L;
  }
}
