/*
 * SanitizerClassWriter with no added behaviour, used as the target of DemolishorClassVisitor.
 */
package com.welbezo.common.sanitizer.visitors;

import org.objectweb.asm.ClassReader;

public class DemolishorClassWriter extends SanitizerClassWriter {

    public DemolishorClassWriter() {
        super();
    }

    public DemolishorClassWriter(ClassReader cr) {
        super(cr);
    }
}
