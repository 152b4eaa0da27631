/*
 * Appends a field's visible annotations to that field's buffer stream, which the class adapter
 * passes in, and flushes it when the field visit ends. Invisible annotations return null, so ASM
 * skips their values.
 */
package com.welbezo.common.util.checksum;

import java.io.DataOutputStream;
import java.io.IOException;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

class LogicalChecksumFieldAdapter extends FieldVisitor {

  private final DataOutputStream dos;

  public LogicalChecksumFieldAdapter(DataOutputStream dos) {
    super(Opcodes.ASM9);
    this.dos = dos;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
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
  public void visitEnd() {
    try {
      dos.flush();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

}
