package com.welbezo.common.util.encoding;

import java.io.UnsupportedEncodingException;

public class HexUtil {
  private static final byte[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
      '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  /**
   * Two lowercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0aff"; an empty array gives "".
   */
  public static String toHexString(byte[] raw) {
    byte[] hex = new byte[2 * raw.length];

    for (int i = 0; i < raw.length; ++i) {
      // Masking keeps bytes of 0x80 and above from indexing the table with a negative value.
      int v = raw[i] & 0xFF;
      hex[(2 * i)] = HEX_DIGITS[(v >>> 4)];
      hex[(2 * i + 1)] = HEX_DIGITS[(v & 0xF)];
    }

    try {
      return new String(hex, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
