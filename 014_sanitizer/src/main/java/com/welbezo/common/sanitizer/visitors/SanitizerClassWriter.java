/*
 * Class writer created with flags 0, so ASM computes neither max stack and locals nor frames.
 */
package com.welbezo.common.sanitizer.visitors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class SanitizerClassWriter extends ClassWriter {

    public SanitizerClassWriter() {
        super(0);
    }

    public SanitizerClassWriter(ClassReader cr) {
        super(cr, 0);
    }
}
