/*
 * Reads this test class once through a MultiplexedClassVisitor wrapping two ClassNodes with a null
 * between them. Each node is then compared with one read directly.
 */
package com.welbezo.common.util.asm.visitors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbezo.common.util.asm.visitors.multiplex.MultiplexedClassVisitor;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.tree.ClassNode;

class MultiplexedClassVisitorTest {

    @Test
    void everyVisitorGetsTheWholeClassAndNullSlotsAreSkipped() throws Exception {
        ClassNode first = new ClassNode();
        ClassNode second = new ClassNode();

        // The null middle slot must neither fail the read nor keep the second node from being
        // filled.
        new ClassReader(MultiplexedClassVisitorTest.class.getName())
                .accept(new MultiplexedClassVisitor(Arrays.<ClassVisitor>asList(first, null, second)), 0);

        ClassNode expected = new ClassNode();
        new ClassReader(MultiplexedClassVisitorTest.class.getName()).accept(expected, 0);
        for (ClassNode node : new ClassNode[] { first, second }) {
            assertEquals(expected.name, node.name);
            assertEquals(expected.methods.size(), node.methods.size());
            // Comparing one method's instruction count shows that method bodies, not just headers,
            // reach every node.
            assertEquals(expected.methods.get(1).instructions.size(), node.methods.get(1).instructions.size());
            assertEquals(expected.invisibleAnnotations, node.invisibleAnnotations);
        }
    }
}
