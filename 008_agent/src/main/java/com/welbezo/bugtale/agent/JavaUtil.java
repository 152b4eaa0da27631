/*
 * Helpers for class and archive names and for inspecting files. They convert between dotted and
 * slash-separated class names, recognise resources by extension, check a file's zip header, and
 * read a compiled class's own name straight from its bytes. The name readers walk the class-file
 * constant pool without loading the class. The File overload opens and closes the stream and
 * delegates to the InputStream overload.
 */
package com.welbezo.bugtale.agent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JavaUtil {
  public static final String CLASS_FILE_EXT = ".class";
  public static final String JAR_FILE_EXT = ".jar";
  public static final String WAR_FILE_EXT = ".war";
  public static final String EAR_FILE_EXT = ".ear";
  public static final String RAR_FILE_EXT = ".rar";
  public static final char DELIM_INTERNAL_CHAR = '/';
  private static final byte[] ZIP_HEADER_SIGNATURE = {'P', 'K', '\003', '\004'};

  public static String toInternalClassName(String qualifiedClassName) {
    return StringUtil.replace(qualifiedClassName, ".", "/");
  }

  public static String toQualifiedClassName(String internalClassName) {
    return StringUtil.replace(internalClassName, "/", ".");
  }

  /**
   * For example, "java/util/Map$Entry" becomes "Map$Entry"; a name with no separator is returned
   * unchanged.
   */
  public static String toSimpleClassName(String internalClassName) {
    String qualifiedName = toQualifiedClassName(internalClassName);
    int pos = qualifiedName.lastIndexOf(".");

    if (pos >= 0) {
      return qualifiedName.substring(pos + 1);
    }

    return internalClassName;
  }

  /**
   * Takes everything before the last occurrence of the separator code; when there is none, max
   * with 0 turns -1 into 0 and the result is empty.
   */
  public static String toPackageName(String fqClassName) {
    return fqClassName.substring(0, Math.max(0, fqClassName.lastIndexOf(47)));
  }

  /**
   * Returns false for missing, unreadable or too-short files and on any read error; true comes
   * only when the first four bytes equal the zip local-file header signature.
   */
  public static boolean hasJarSignature(File file) {
    if (!file.isFile() || !file.canRead()) {
      return false;
    }

    if (file.length() < ZIP_HEADER_SIGNATURE.length) {
      return false;
    }

    FileInputStream fis = null;

    try {
      fis = new FileInputStream(file);
      byte[] buffer = new byte[ZIP_HEADER_SIGNATURE.length];

      if (IOUtil.read(fis, buffer) != buffer.length) {
        return false;
      }

      for (int i = 0; i < buffer.length; i++) {
        if (buffer[i] != ZIP_HEADER_SIGNATURE[i]) {
          return false;
        }
      }

      return true;
    } catch (IOException ignore) {
      return false;
    } finally {
      IOUtil.closeQuietly(fis);
    }
  }

  /**
   * Returns null if the file cannot be opened or read; the stream is closed in every case.
   */
  public static String readClassName(File classFile) {
    FileInputStream is = null;

    try {
      is = new FileInputStream(classFile);
      return readClassName(is);
    } catch (IOException ignored) {
      return null;
    } finally {
      IOUtil.closeQuietly(is);
    }
  }

  // The stream is not closed here; it belongs to the caller.
  public static String readClassName(InputStream is) {
    try {
      DataInputStream cis = new DataInputStream(is);
      // Skips the 4-byte magic number and the two 2-byte version fields.
      cis.readLong();
      int poolCount = cis.readShort() & 0xFFFF;
      // Constant-pool indexes start at 1, so array slot i holds entry i+1, and the pool count
      // minus one gives the number of slots.
      int[] nameIds = new int[poolCount - 1];
      String[] stringPool = new String[poolCount - 1];

      for (int i = 0; i < nameIds.length; i++) {
        int tag = cis.read();

        // Class entries keep the pool index of their name and UTF-8 entries keep their text; every
        // other tag is skipped by its payload size.
        if (tag == 7) {
          nameIds[i] = (cis.readShort() & 0xFFFF);
        } else if (tag == 1) {
          stringPool[i] = cis.readUTF();
        } else if ((tag == 5) || (tag == 6)) {
          // Long and double constants take two pool slots, so the index advances once more.
          cis.readLong();
          i++;
        } else if ((tag == 8) || (tag == 16)) {
          cis.readShort();
        } else if (tag == 15) {
          cis.read();
          cis.readShort();
        } else if ((tag == 17) || (tag == 18)) {
          cis.readShort();
          cis.readShort();
        } else if ((tag == 19) || (tag == 20)) {
          cis.readShort();
        } else {
          // The remaining tags (integer, float, member references, name-and-type) carry four
          // bytes.
          cis.readInt();
        }
      }

      // Skips the access flags; the next short is this class's pool index, which is resolved
      // through its class entry to the UTF-8 name in slash-separated internal form.
      cis.readShort();
      int classNamePoolId = cis.readShort() & 0xFFFF;
      return stringPool[nameIds[(classNamePoolId - 1)] - 1];
    } catch (IOException ignored) {
      return null;
    }
  }

  public static boolean isClassResourceName(String resourceName) {
    String extension = extractResourceExtension(resourceName);

    if (extension == null) {
      return false;
    }

    return extension.equals(".class");
  }

  /**
   * Matches .jar, .war, .ear or .rar regardless of case, because the extension is lowercased
   * first.
   */
  public static boolean isJarResourceName(String resourceName) {
    String extension = extractResourceExtension(resourceName);

    if (extension == null) {
      return false;
    }

    if (!extension.equals(".jar"))
      if (!extension.equals(".war"))
        if (!extension.equals(".ear"))
          if (!extension.equals(".rar")) {
            return false;
          }
    return true;
  }

  /**
   * Returns the text from the last occurrence of the separator code onward, lowercased, or null
   * when that character is absent.
   */
  public static String extractResourceExtension(String resourceName) {
    int dotPos = resourceName.lastIndexOf(46);

    if (dotPos == -1) {
      return null;
    }

    String extension = resourceName.substring(dotPos);
    return extension.toLowerCase();
  }
}
