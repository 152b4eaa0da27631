package com.welbezo.bugtale.agent.runtime.tvm;

/**
 * Outcome of adding a hash to a thread's local table: newly added, already present, or no free
 * slot in the probed range.
 */
public enum HS$AddHashResult {
  ADDED,
  FOUND,
  WAS_NOT_HANDLED
}
