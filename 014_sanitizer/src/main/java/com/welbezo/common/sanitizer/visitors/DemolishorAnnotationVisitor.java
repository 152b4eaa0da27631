package com.welbezo.common.sanitizer.visitors;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

public class DemolishorAnnotationVisitor extends AnnotationVisitor {

    /**
     * Shared instance with no delegate, so whatever annotation content is routed here is dropped.
     */
    public static final DemolishorAnnotationVisitor instance = new DemolishorAnnotationVisitor(Opcodes.ASM9);

    /**
     * Constructs a new {@link AnnotationVisitor}.
     *
     * @param api the ASM API version implemented by this visitor.
     */
    public DemolishorAnnotationVisitor(int api) {
        super(api);
    }
}
