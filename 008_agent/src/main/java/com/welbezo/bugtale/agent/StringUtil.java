package com.welbezo.bugtale.agent;

public class StringUtil {
  /**
   * Replaces every occurrence of target, read as plain text.
   */
  public static String replace(String s, String target, String replacement) {
    return s.replace(target, replacement);
  }

  public static String safeString(String s) {
    return s == null ? "" : s;
  }
}
