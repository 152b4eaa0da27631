/*
 * Writes a method's visible annotations, annotation default and instructions into the method's own
 * buffer, which the class adapter later adds to the digest in sorted key order. Most instructions
 * write their opcode followed by their operands. Layout details are left out: jump targets, switch
 * labels and NOPs are not written, so changes that only move code offsets keep the same checksum.
 * ldc, iinc and multianewarray write their operands without an opcode. Stream failures are
 * rethrown as IllegalStateException.
 */
package com.welbezo.common.util.checksum;

import java.io.DataOutputStream;
import java.io.IOException;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class LogicalChecksumMethodAdapter extends MethodVisitor {

  private final DataOutputStream dos;

  public LogicalChecksumMethodAdapter(DataOutputStream dos) {
    super(Opcodes.ASM9);
    this.dos = dos;
  }

  @Override
  public AnnotationVisitor visitAnnotationDefault() {
    // The default value is written with no marker, directly after the method's header.
    return new LogicalChecksumAnnotationAdapter(dos);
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
  public AnnotationVisitor visitParameterAnnotation(int parameter,
      String desc, boolean visible) {
    if (!visible) {
      return null;
    }
    try {
      // The parameter index is written first, so the same annotation on a different parameter
      // gives a different checksum.
      dos.writeInt(parameter);
      if (desc != null) {
        dos.writeUTF(desc);
      }
      return new LogicalChecksumAnnotationAdapter(dos);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitInsn(int opcode) {
    // NOP instructions are ignored.
    if (opcode == 0) {
      return;
    }
    try {
      dos.writeInt(opcode);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    try {
      dos.writeInt(opcode);
      dos.writeInt(operand);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    try {
      dos.writeInt(opcode);
      dos.writeInt(var);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    try {
      dos.writeInt(opcode);
      dos.writeUTF(type);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    try {
      dos.writeInt(opcode);
      dos.writeUTF(owner);
      dos.writeUTF(name);
      dos.writeUTF(desc);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc,
      boolean itf) {
    // Only opcode, owner, name and descriptor are written; the itf flag is not.
    try {
      dos.writeInt(opcode);
      dos.writeUTF(owner);
      dos.writeUTF(name);
      dos.writeUTF(desc);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    try {
      // Only the opcode is written; the label is a code position and is left out.
      dos.writeInt(opcode);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitLdcInsn(Object cst) {
    try {
      // The constant is written as its toString text, e.g. "hello" or "42", with no opcode.
      dos.writeUTF(cst.toString());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    try {
      // E.g. incrementing local 1 by 2 writes the ints 1 and 2.
      dos.writeInt(var);
      dos.writeInt(increment);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    try {
      // E.g. a switch over cases 0 to 3 writes 0 and then 3.
      dos.writeInt(min);
      dos.writeInt(max);
      // Labels are left out of the checksum.
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    try {
      // Each key is written in the order ASM passes them in.
      for (int key : keys) {
        dos.writeInt(key);
      }
      // Labels are left out of the checksum.
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    try {
      dos.writeUTF(desc);
      dos.writeInt(dims);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void visitEnd() {
    try {
      // Flushes the method's buffer stream so that all its bytes are there when the class adapter
      // reads them in visitEnd.
      dos.flush();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

}
