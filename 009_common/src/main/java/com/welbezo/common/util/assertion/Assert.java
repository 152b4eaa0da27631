/*
 * Throws IllegalStateException with the given message, or "Assertion failed" when none is given,
 * if the condition is false; otherwise it returns.
 */
package com.welbezo.common.util.assertion;

public class Assert {

  private static final String DEFAULT_MESSAGE = "Assertion failed";

  public static void assertTrue(boolean condition) {
    assertTrue(condition, DEFAULT_MESSAGE);
  }

  public static void assertTrue(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }

}
