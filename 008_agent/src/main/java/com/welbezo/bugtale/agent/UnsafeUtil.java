package com.welbezo.bugtale.agent;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public class UnsafeUtil {
  private static Unsafe unsafe;

  /**
   * Read through the theUnsafe field, so callers outside the boot class path get it too.
   */
  public static Unsafe get() {
    if (unsafe == null) {
      try {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        unsafe = (Unsafe) field.get(null);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    return unsafe;
  }
}
