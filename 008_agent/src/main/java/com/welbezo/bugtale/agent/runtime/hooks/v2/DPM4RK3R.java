/*
 * Names and describes the static method d, which always returns null, so instrumented code can
 * emit a call to it.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class DPM4RK3R {
  public static final String INTERNAL_NAME = Type.getInternalName(DPM4RK3R.class);
  public static final String DROP_NAME = "d";
  public static final String DROP_DESC = "()Ljava/lang/Object;";

  public static Object d() {
    return null;
  }
}
