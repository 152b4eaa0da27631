/*
 * Builds a class p/C with <init> and run methods that take a p/D, rewrites it through
 * StringConverterClassVisitor with a UniversalHashConverter, and checks which names become hash
 * symbols.
 */
package com.welbezo.common.sanitizer.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbezo.common.stringconvertion.visitors.StringConverterClassVisitor;
import com.welbezo.common.util.hash.UniversalHasher;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

class UniversalHashConverterTest {

    @Test
    void namesBecomeSymbolsOfTheirHashesExceptProtectedOnes() {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "p/C", null, "java/lang/Object", null);
        // The methods have headers only and no code, which is enough to test name and descriptor
        // conversion.
        for (String name : new String[] { "<init>", "run" }) {
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, name, "(Lp/D;)V", null, null);
            mv.visitEnd();
        }
        cw.visitEnd();

        ClassNode node = new ClassNode();
        new org.objectweb.asm.ClassReader(cw.toByteArray())
                .accept(new StringConverterClassVisitor(node, new UniversalHashConverter("", true)), 0);

        assertEquals(UniversalHasher.hash("p/C"), UniversalHasher.fromSymbol(node.name));
        // java/lang/Object and <init> are expected to stay as given, while p/C, run and p/D become
        // symbols.
        assertEquals("java/lang/Object", node.superName);
        MethodNode init = node.methods.get(0);
        MethodNode run = node.methods.get(1);
        assertEquals("<init>", init.name);
        assertEquals(UniversalHasher.hash("run"), UniversalHasher.fromSymbol(run.name));
        // Inside a descriptor only the class name is replaced, so L, ; and the rest of the
        // descriptor stay around the symbol.
        assertEquals("(L" + UniversalHasher.toSymbol("p/D") + ";)V", run.desc);
    }
}
