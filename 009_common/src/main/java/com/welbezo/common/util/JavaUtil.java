package com.welbezo.common.util;

import org.apache.commons.io.IOUtils;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Class, package, descriptor and resource name helpers. The name conversions follow the agent's
 * JavaUtil.
 */
public class JavaUtil {
  public static final String CLASS_FILE_EXT = ".class";
  private static final byte[] ZIP_HEADER_SIGNATURE = {'P', 'K', '\003', '\004'};

  public static String toInternalClassName(String qualifiedClassName) {
    return qualifiedClassName.replace('.', '/');
  }

  public static String toQualifiedClassName(String internalClassName) {
    return internalClassName.replace('/', '.');
  }

  /**
   * "java/util/Map" and "java.util.Map" give "Map"; a name with a '/' is cut at the last '/' only,
   * as a universal symbol's simple name may hold a '.'. A name with no separator is returned
   * unchanged.
   */
  public static String toSimpleClassName(String internalClassName) {
    int slashPos = internalClassName.lastIndexOf('/');
    int pos = (slashPos >= 0) ? slashPos : internalClassName.lastIndexOf('.');

    if (pos >= 0) {
      return internalClassName.substring(pos + 1);
    }

    return internalClassName;
  }

  public static String toPackageName(String fqClassName) {
    // 47 is '/', so this splits internal names: "a/b/C" gives "a/b"; no slash gives "".
    return fqClassName.substring(0, Math.max(0, fqClassName.lastIndexOf(47)));
  }

  /**
   * The package of a class name, in internal form: "a.b.C" and "a/b/C" give "a/b".
   */
  public static String toInternalPackageName(String className) {
    return toInternalPackageName(className, true);
  }

  /**
   * In internal form; when isClassName is false the name is already a package name, e.g. "a.b"
   * gives "a/b".
   */
  public static String toInternalPackageName(String name, boolean isClassName) {
    String internalName = toInternalClassName(name);
    return isClassName ? toPackageName(internalName) : internalName;
  }

  /**
   * "a.b.C" and "a/b/C" give "La/b/C;".
   */
  public static String toDescriptor(String className) {
    return "L" + toInternalClassName(className) + ";";
  }

  public static boolean isArrayDescriptor(String desc) {
    return desc.startsWith("[");
  }

  public static boolean isClassDescriptor(String desc) {
    return desc.startsWith("L") && desc.endsWith(";");
  }

  public static boolean isObjectDescriptor(String desc) {
    return isArrayDescriptor(desc) || isClassDescriptor(desc);
  }

  /**
   * "La/b/C;" gives "a/b/C".
   */
  public static String descriptorToInternalClassName(String desc) {
    return desc.substring(1, desc.length() - 1);
  }

  /**
   * The internal name of the class a field descriptor refers to, through any array dimensions, or
   * null for a primitive type.
   */
  public static String getDescriptorElementClassName(String desc) {
    Type type = Type.getType(desc);

    if (type.getSort() == Type.ARRAY) {
      type = type.getElementType();
    }

    return (type.getSort() == Type.OBJECT) ? type.getInternalName() : null;
  }

  /**
   * The internal names of the classes a field or method descriptor refers to.
   */
  public static List<String> getDescriptorClassNames(String desc) {
    List<String> result = new ArrayList<String>();

    if (desc.startsWith("(")) {
      for (Type type : Type.getArgumentTypes(desc)) {
        addDescriptorClassName(result, type.getDescriptor());
      }

      addDescriptorClassName(result, Type.getReturnType(desc).getDescriptor());
    } else {
      addDescriptorClassName(result, desc);
    }

    return result;
  }

  private static void addDescriptorClassName(List<String> result, String desc) {
    String className = getDescriptorElementClassName(desc);

    if (className != null) {
      result.add(className);
    }
  }

  /**
   * The internal names of the classes a generic signature refers to.
   */
  public static List<String> getSignatureClassNames(String signature) {
    final List<String> result = new ArrayList<String>();

    new SignatureReader(signature).accept(new SignatureVisitor(Opcodes.ASM9) {
      @Override
      public void visitClassType(String name) {
        result.add(name);
      }
    });

    return result;
  }

  /**
   * The return opcode for a method key or descriptor ending in ")R", e.g. "p/C.run()J" gives
   * LRETURN.
   */
  public static int getReturnInstruction(String methodDesc) {
    String returnDesc = methodDesc.substring(methodDesc.lastIndexOf(')') + 1);
    return Type.getType(returnDesc).getOpcode(Opcodes.IRETURN);
  }

  /**
   * The instruction that pushes the given value (0 or 1 for wide and floating types) of the type
   * the return opcode returns: null for ARETURN and nothing (NOP) for RETURN.
   */
  public static int getDefaultReturnValueInsn(int returnInsn, int value) {
    switch (returnInsn) {
      case Opcodes.IRETURN:
        return Opcodes.ICONST_0 + value;
      case Opcodes.LRETURN:
        return Opcodes.LCONST_0 + value;
      case Opcodes.FRETURN:
        return Opcodes.FCONST_0 + value;
      case Opcodes.DRETURN:
        return Opcodes.DCONST_0 + value;
      case Opcodes.ARETURN:
        return Opcodes.ACONST_NULL;
      default:
        return Opcodes.NOP;
    }
  }

  /**
   * A class name, internal or qualified, or a class file name, as a class file resource name:
   * "a.b.C" gives "a/b/C.class".
   */
  public static String classFileNameFromThing(String thing) {
    return toInternalClassName(classNameFromThing(thing, true)) + CLASS_FILE_EXT;
  }

  /**
   * A class name, internal or qualified, or a class file name, as a class name: qualified
   * ("a.b.C") or internal ("a/b/C").
   */
  public static String classNameFromThing(String thing, boolean qualified) {
    String name = thing;

    if (isClassResourceName(name)) {
      name = name.substring(0, name.length() - CLASS_FILE_EXT.length());
    }

    return qualified ? toQualifiedClassName(name) : toInternalClassName(name);
  }

  public static boolean isClassResourceName(String resourceName) {
    String extension = extractResourceExtension(resourceName);

    if (extension == null) {
      return false;
    }

    return extension.equals(".class");
  }

  public static boolean isJarResourceName(String resourceName) {
    String extension = extractResourceExtension(resourceName);

    if (extension == null) {
      return false;
    }

    // True for any of .jar, .war, .ear or .rar.
    return extension.equals(".jar") || extension.equals(".war") || extension.equals(".ear")
        || extension.equals(".rar");
  }

  public static String extractResourceExtension(String resourceName) {
    // 46 is '.'. The result keeps the dot and is lowercased, e.g. "Foo.CLASS" gives ".class"; no
    // dot gives null.
    int dotPos = resourceName.lastIndexOf(46);

    if (dotPos == -1) {
      return null;
    }

    String extension = resourceName.substring(dotPos);
    return extension.toLowerCase();
  }

  /**
   * A readable file named like an archive, or starting with the zip header "PK\3\4".
   */
  public static boolean isProbablyJarFile(File file) {
    if (!file.isFile() || !file.canRead()) {
      return false;
    }

    return isJarResourceName(file.getName()) || hasJarSignature(file);
  }

  private static boolean hasJarSignature(File file) {
    if (file.length() < ZIP_HEADER_SIGNATURE.length) {
      return false;
    }

    FileInputStream fis = null;

    try {
      fis = new FileInputStream(file);
      byte[] buffer = new byte[ZIP_HEADER_SIGNATURE.length];
      new DataInputStream(fis).readFully(buffer);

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

  public static URL getUrlFromClasspath(String resourceName) {
    return getUrlFromClasspath(resourceName, JavaUtil.class);
  }

  /**
   * The resource as the given class's loader finds it, or null when there is none.
   */
  public static URL getUrlFromClasspath(String resourceName, Class<?> clazz) {
    ClassLoader loader = clazz.getClassLoader();

    if (loader == null) {
      return ClassLoader.getSystemResource(resourceName);
    }

    return loader.getResource(resourceName);
  }

  /**
   * The bytes of the resource as the given class's loader finds it, or null when there is none or
   * it cannot be read.
   */
  public static byte[] loadResourceFromClasspath(String resourceName, Class<?> clazz) {
    URL url = getUrlFromClasspath(resourceName, clazz);

    if (url == null) {
      return null;
    }

    InputStream is = null;

    try {
      is = url.openStream();
      return IOUtils.toByteArray(is);
    } catch (IOException e) {
      return null;
    } finally {
      IOUtil.closeQuietly(is);
    }
  }
}
