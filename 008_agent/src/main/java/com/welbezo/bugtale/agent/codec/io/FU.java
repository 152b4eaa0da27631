package com.welbezo.bugtale.agent.codec.io;

import java.io.File;

public class FU {
  /**
   * Makes path and every directory above it, up to and including basePath, readable and writable
   * by all users (directories also searchable), so processes of other users share the files.
   * A path outside basePath is handled up to the file system root.
   */
  public static void mWP(String basePath, String path) {
    File base = new File(basePath).getAbsoluteFile();

    for (File f = new File(path).getAbsoluteFile(); f != null; f = f.getParentFile()) {
      f.setReadable(true, false);
      f.setWritable(true, false);
      if (f.isDirectory()) {
        f.setExecutable(true, false);
      }
      if (f.equals(base)) {
        break;
      }
    }
  }
}
