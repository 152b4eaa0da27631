package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Marker: instrumentation replaces each static call to p() with a push of the current frame id,
 * so p() itself returns null when it runs uninstrumented.
 */
public class CHM4RK3R {
  public static final String INTERNAL_NAME = Type.getInternalName(CHM4RK3R.class);

  public static Object p() {
    return null;
  }
}
