package com.welbezo.bugtale.agent.a.logging;

/**
 * Where a frames-list fix or deep-stack report came from; the ordinal is passed on as the origin
 * code.
 */
public enum FFLOrigin {
  FRAME,
  HS
}
