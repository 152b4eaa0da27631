/*
 * Writes one bare class p/C to a .class file in a temp dir, then runs a FilesClassDiscoverer over
 * that single file.
 */
package com.welbezo.common.discovery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welbezo.common.discovery.files.FilesClassDiscoverer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class FilesClassDiscovererTest {

    @Test
    void classFileIsDiscoveredWithItsName(@TempDir Path dir) throws Exception {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "p/C", null, "java/lang/Object", null);
        cw.visitEnd();
        byte[] bytes = cw.toByteArray();
        File file = dir.resolve("C.class").toFile();
        Files.write(file.toPath(), bytes);

        // The discoverer is reset before the first read and has disposeResources called once the
        // test is done with it.
        FilesClassDiscoverer discoverer = new FilesClassDiscoverer(file);
        discoverer.reset();
        ClassFileData data = discoverer.next();

        // The name comes from the class bytes, not the file: the file is C.class but the class is
        // p/C.
        assertEquals("p/C", data.getClassName());
        assertArrayEquals(bytes, data.getClassBytes());
        // One file holds one class, so nothing is left after the first next.
        assertFalse(discoverer.hasNext());
        discoverer.disposeResources();
    }
}
