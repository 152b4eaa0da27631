package com.welbezo.bugtale.agent.runtime.hooks.v2;

/**
 * What TVMOperations.newInstance allocates; the allocation statistics keep one column per tag.
 */
public enum AllocTag {
  FRAME,
  LEAFFRAME,
  INVALID_FRAME,
  INT_LOCALS,
  FLOAT_LOCALS,
  LONG_LOCALS,
  DOUBLE_LOCALS,
  OBJECT_LOCALS,
  INST_OBJECTS;

  public static final int MAX = AllocTag.values().length;
}
