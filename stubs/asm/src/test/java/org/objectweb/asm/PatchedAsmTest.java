/*
 * Builds a class through a pass-through visitor, keeping the index visitConst returns for six
 * constants; read back, readConst must return each, and a recording visitor must see each
 * instruction's opcode and offset and three distinct labels spanning the local-variable range.
 */
package org.objectweb.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The members the patch adds, seen through a reader, a pass-through visitor and a writer. */
class PatchedAsmTest {

  private static final Object[] CONSTANTS = {0, 0d, 0f, 0L, "", Type.getType(Object.class)};

  @Test
  void readerReportsInstructionsCodeLengthAndLabelsAndWriterGivesConstantIndexes() {
    ClassWriter writer = new ClassWriter(0);
    ClassVisitor chain = new ClassVisitor(Opcodes.ASM9, writer) {};
    int[] indexes = new int[CONSTANTS.length];
    for (int i = 0; i < CONSTANTS.length; i++) {
      indexes[i] = chain.visitConst(CONSTANTS[i]);
    }
    chain.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "T", null, "java/lang/Object", null);
    MethodVisitor mv = chain.visitMethod(Opcodes.ACC_STATIC, "m", "()Ljava/lang/Object;", null, null);
    Label start = new Label();
    Label other = new Label();
    Label end = new Label();
    mv.visitCode();
    mv.visitInsn(Opcodes.ICONST_1); // offset 0
    mv.visitVarInsn(Opcodes.ISTORE, 4); // 1
    mv.visitLabel(start);
    mv.visitLineNumber(7, start);
    mv.visitVarInsn(Opcodes.ILOAD, 4); // 3
    mv.visitJumpInsn(Opcodes.IFEQ, other); // 5
    mv.visitLdcInsn("x"); // 8
    mv.visitInsn(Opcodes.ARETURN); // 10
    mv.visitLabel(other);
    mv.visitInsn(Opcodes.ACONST_NULL); // 11
    mv.visitInsn(Opcodes.ARETURN); // 12
    mv.visitLabel(end);
    mv.visitLocalVariable("v", "I", null, start, end, 4);
    mv.visitMaxs(1, 5);
    mv.visitEnd();
    chain.visitEnd();
    byte[] bytes = writer.toByteArray();

    ClassReader reader = new ClassReader(bytes);
    char[] buffer = new char[reader.getMaxStringLength()];
    for (int i = 0; i < CONSTANTS.length; i++) {
      assertEquals(CONSTANTS[i], reader.readConst(indexes[i], buffer));
    }

    List<Integer> opcodes = new ArrayList<>();
    List<Integer> offsets = new ArrayList<>();
    int[] codeLength = {-1};
    List<Integer> labelIds = new ArrayList<>();
    List<Integer> rangeIds = new ArrayList<>();
    MethodVisitor recorder = new MethodVisitor(Opcodes.ASM9) {
      @Override
      public void visitPreInsn(int opcode, int operand) {
        opcodes.add(opcode);
        offsets.add(operand);
      }

      @Override
      public void visitCodeLength(int length) {
        codeLength[0] = length;
      }

      @Override
      public void visitLabel(Label label) {
        labelIds.add(label.getUniqueId());
      }

      @Override
      public void visitLocalVariable(String n, String d, String s, Label from, Label to, int i) {
        rangeIds.add(from.getUniqueId());
        rangeIds.add(to.getUniqueId());
      }
    };
    reader.accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int a, String n, String d, String s, String[] e) {
        return new MethodVisitor(Opcodes.ASM9, recorder) {};
      }
    }, 0);

    // Opcodes in order: iconst_1, istore, iload, ifeq, ldc, areturn, aconst_null, areturn.
    assertEquals(List.of(4, 54, 21, 153, 18, 176, 1, 176), opcodes);
    assertEquals(List.of(0, 1, 3, 5, 8, 10, 11, 12), offsets);
    assertEquals(13, codeLength[0]);
    assertEquals(3, labelIds.size());
    assertEquals(3, new HashSet<>(labelIds).size());
    assertTrue(labelIds.containsAll(rangeIds));
  }
}
