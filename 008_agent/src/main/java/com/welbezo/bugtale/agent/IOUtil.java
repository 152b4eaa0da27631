package com.welbezo.bugtale.agent;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
  /**
   * Null and a failing close are both ignored. The agent links no other part, so it keeps its own.
   */
  public static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) closeable.close();
    } catch (IOException ignore) {
    }
  }

  /**
   * Reads until the buffer is full or the stream ends; returns the number of bytes read.
   */
  public static int read(InputStream is, byte[] buffer) throws IOException {
    int total = 0;

    while (total < buffer.length) {
      int count = is.read(buffer, total, buffer.length - total);
      if (count == -1) {
        break;
      }
      total += count;
    }

    return total;
  }
}
