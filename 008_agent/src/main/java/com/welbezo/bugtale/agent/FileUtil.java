/*
 * Builds output paths under a base directory and creates any missing parent directories before a
 * file is opened or returned. A class name becomes a relative path ending in the class-file
 * extension, so a name with '/' separators lands in nested folders. The parent directory and the
 * base are passed to FU.mWP: always when ensuring a class path, and only with the editor flag when
 * opening a stream.
 */
package com.welbezo.bugtale.agent;

import com.welbezo.bugtale.agent.codec.io.FU;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileUtil {
  public static FileOutputStream openClassFileForWrite(String basePath,
      String className, boolean editor) throws FileNotFoundException {
    File classFile = new File(basePath, className + JavaUtil.CLASS_FILE_EXT);
    return FileUtil.openFileForWrite(basePath, classFile, editor);
  }

  public static FileOutputStream openFileForWrite(String basePath,
      File fileToOpen, boolean isEditor) throws FileNotFoundException {
    File parent = fileToOpen.getParentFile();

    if (!parent.exists()) {
      parent.mkdirs();
    }

    if (isEditor) {
      FU.mWP(new File(basePath).toString(), parent.toString());
    }

    // The caller owns the returned stream and must close it.
    return new FileOutputStream(fileToOpen);
  }

  public static File ensureWritablePathToClass(String basePath,
      String className) {
    File classFile = new File(basePath, className + JavaUtil.CLASS_FILE_EXT);
    File parentFile = classFile.getParentFile();

    if (!parentFile.exists()) {
      parentFile.mkdirs();
    }

    File base = new File(basePath);
    FU.mWP(base.toString(), parentFile.toString());
    // Only the path is returned; the class file itself is neither created nor opened here.
    return classFile;
  }
}
