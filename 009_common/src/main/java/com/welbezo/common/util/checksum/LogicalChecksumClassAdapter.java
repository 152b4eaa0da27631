/*
 * Builds the logical checksum of a class while ASM visits it. Header data and visible class
 * annotations go straight to a data stream over the digest. Each field and method instead fills
 * its own buffer, handed to the adapter that visitField or visitMethod returns. visitEnd then
 * appends those buffers in key order, so reordering members in the class file doesn't change the
 * result. The order of calls matters: visitEnd must come after every member visit, the order in
 * which ClassReader.accept calls them.
 */
package com.welbezo.common.util.checksum;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class LogicalChecksumClassAdapter extends ClassVisitor {
  
  private static final String FIELD_PREFIX = "F_";
  private static final String METHOD_PREFIX = "M_";

  private final DataOutputStream dos;
  /**
   * Keys are prefix, name and descriptor, e.g. "F_countI" for an int field count or "M_run()V" for
   * a method run. The TreeMap sorts them, so all fields come before all methods. A repeated key
   * would replace the earlier buffer.
   */
  private final SortedMap<String, ByteArrayOutputStream> members;

  public LogicalChecksumClassAdapter(MessageDigest digest) {
    super(Opcodes.ASM9);
    dos = new DataOutputStream(new MessageDigestOutputStream(digest));
    members = new TreeMap<>();
  }

  @Override
  public void visit(int version, int access, String name,
      String signature, String superName, String[] interfaces) {
    try {
      dos.writeInt(version);
      dos.writeInt(cleanAccess(access));
      dos.writeUTF(name);
      if (signature != null) {
        dos.writeUTF(signature);
      }
      if (superName != null) {
        dos.writeUTF(superName);
      }
      if (interfaces != null) {
        // Sorted so that the order in which interfaces are declared doesn't change the checksum.
        SortedSet<String> sortedInterfaces = new TreeSet<>();
        for (String intf : interfaces) {
          sortedInterfaces.add(intf);
        }
        for (String intf : sortedInterfaces) {
          dos.writeUTF(intf);
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    // Returning null makes ASM skip this annotation's values, so invisible annotations never
    // affect the checksum.
    if (!visible) {
      return null;
    }
    try {
      if (desc != null) {
        dos.writeUTF(desc);
      }
      return new LogicalChecksumAnnotationAdapter(dos);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc,
      String signature, Object value) {
    try {
      ByteArrayOutputStream fbaos = new ByteArrayOutputStream();
      DataOutputStream fdos = new DataOutputStream(fbaos);
      // Written into the field's buffer, not to dos, so it can be placed by key order in visitEnd.
      fdos.writeInt(cleanAccess(access));
      fdos.writeUTF(name);
      fdos.writeUTF(desc);
      // The field's initial value is left out of the checksum.
      if (signature != null) {
        fdos.writeUTF(signature);
      }
      members.put(FIELD_PREFIX + name + desc, fbaos);

      return new LogicalChecksumFieldAdapter(fdos);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }


  @Override
  public MethodVisitor visitMethod(int access, String name, String desc,
      String signature, String[] exceptions) {
    try {
      ByteArrayOutputStream mbaos = new ByteArrayOutputStream();
      DataOutputStream mdos = new DataOutputStream(mbaos);
      mdos.writeInt(cleanAccess(access));
      mdos.writeUTF(name);
      mdos.writeUTF(desc);
      if (signature != null) {
        mdos.writeUTF(signature);
      }
      // Declared exceptions are sorted as well, so their declared order doesn't matter.
      if (exceptions != null) {
        SortedSet<String> sortedExceptions = new TreeSet<>();
        for (String ex : exceptions) {
          sortedExceptions.add(ex);
        }
        for (String ex : sortedExceptions) {
          mdos.writeUTF(ex);
        }
      }
      members.put(METHOD_PREFIX + name + desc, mbaos);

      return new LogicalChecksumMethodAdapter(mdos);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitEnd() {
    try {
      // Members are written in sorted key order, independent of their order in the class file.
      for (ByteArrayOutputStream mbaos : members.values()) {
        mbaos.flush();
        mbaos.close();
        byte[] mbytes = mbaos.toByteArray();
        dos.write(mbytes);
      }
      
      // Pushes any bytes still held by the stream into the digest before the caller finishes it.
      dos.flush();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Keeps only the low 16 bits of the access flags, dropping ASM's pseudo flags. */
  private static int cleanAccess(int access) {
    // E.g. a deprecated public class arrives as 0x20021; masking leaves 0x21, the same as without
    // ASM's deprecated flag.
    return access & 0xffff;
  }

}
