/*
 * Writes annotation values to the shared stream of a logical class checksum, in the order ASM
 * visits them. Each callback writes its non-null name, descriptor and value text with writeUTF.
 * Nested annotations and arrays get a new adapter on the same stream, so their contents follow
 * their own heading inline. Stream errors are rethrown as IllegalStateException.
 */
package com.welbezo.common.util.checksum;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class LogicalChecksumAnnotationAdapter extends AnnotationVisitor {

  private final DataOutputStream dos;

  public LogicalChecksumAnnotationAdapter(DataOutputStream dos) {
    super(Opcodes.ASM9);
    this.dos = dos;
  }

  @Override
  public void visit(String name, Object value) {
    // The name is null for array elements, so only the value is written for them.
    try {
      if (name != null) {
        dos.writeUTF(name);
      }
      if (value != null) {
        // The class name goes first, so values with the same text but different types, such as
        // Integer 1 and Long 1, write different bytes.
        dos.writeUTF(value.getClass().getName());
        if (value instanceof Byte || value instanceof Boolean || value instanceof Character
            || value instanceof Short || value instanceof Integer || value instanceof Long
            || value instanceof Float || value instanceof Double || value instanceof String) {
          dos.writeUTF(value.toString());
        } else if (value instanceof byte[]) {
          // Arrays are written as their Arrays.toString text, e.g. an int[] of 1 and 2 writes "[1,
          // 2]".
          dos.writeUTF(Arrays.toString((byte[]) value));
        } else if (value instanceof boolean[]) {
          dos.writeUTF(Arrays.toString((boolean[]) value));
        } else if (value instanceof char[]) {
          dos.writeUTF(Arrays.toString((char[]) value));
        } else if (value instanceof short[]) {
          dos.writeUTF(Arrays.toString((short[]) value));
        } else if (value instanceof int[]) {
          dos.writeUTF(Arrays.toString((int[]) value));
        } else if (value instanceof long[]) {
          dos.writeUTF(Arrays.toString((long[]) value));
        } else if (value instanceof float[]) {
          dos.writeUTF(Arrays.toString((float[]) value));
        } else if (value instanceof double[]) {
          dos.writeUTF(Arrays.toString((double[]) value));
        } else if (value instanceof Type) {
          // A class literal is written as its descriptor, e.g. "Ljava/lang/String;"; a value of
          // any type not listed writes only its class name.
          dos.writeUTF(((Type) value).getDescriptor());
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitEnum(String name, String desc, String value) {
    try {
      if (name != null) {
        dos.writeUTF(name);
      }
      if (desc != null) {
        dos.writeUTF(desc);
      }
      if (value != null) {
        dos.writeUTF(value);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    try {
      if (name != null) {
        dos.writeUTF(name);
      }
      if (desc != null) {
        dos.writeUTF(desc);
      }
      // The nested adapter writes to the same stream, so the nested values follow this name and
      // descriptor.
      return new LogicalChecksumAnnotationAdapter(dos);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public AnnotationVisitor visitArray(String name) {
    try {
      if (name != null) {
        dos.writeUTF(name);
      }
      return new LogicalChecksumAnnotationAdapter(dos);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

}
