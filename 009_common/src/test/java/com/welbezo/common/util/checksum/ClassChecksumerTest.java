/*
 * Builds minimal classes with ASM that differ only in the order or the names of empty void
 * methods, then compares their ClassChecksumer checksums.
 */
package com.welbezo.common.util.checksum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class ClassChecksumerTest {

    /**
     * Each method body is a bare RETURN. COMPUTE_MAXS recomputes the stack and local sizes, so the
     * values given to visitMaxs do not matter.
     */
    private static byte[] makeClass(String... methodNames) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "p/C", null, "java/lang/Object", null);

        for (String name : methodNames) {
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, name, "()V", null, null);
            mv.visitCode();
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 1);
            mv.visitEnd();
        }

        cw.visitEnd();
        return cw.toByteArray();
    }

    @Test
    void logicalChecksumIgnoresMemberOrderButNotMembers() {
        String checksum = ClassChecksumer.checksumClass("p/C", makeClass("a", "b"));

        assertTrue(checksum.matches("[0-9a-f]{32}"), checksum);
        // The same methods in another order must give the same checksum, while renaming b to c
        // must change it.
        assertEquals(checksum, ClassChecksumer.checksumClass("p/C", makeClass("b", "a")));
        assertNotEquals(checksum, ClassChecksumer.checksumClass("p/C", makeClass("a", "c")));
    }
}
