/*
 * Reads one annotation's attributes and passes the ORIGINAL_CLASS_CHECKSUM_VALUE attribute, when
 * it is a String, to the owning class visitor's setClassChecksum. Every other attribute or value
 * type is ignored.
 */
package com.welbezo.common.sanitizer.visitors;

import com.welbezo.common.sanitizer.ChecksumAnnotator;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Hands the "value" of the OriginalClassChecksum annotation to its class visitor.
 */
public class ChecksumExtractorAnnotationVisitor extends AnnotationVisitor {

    private final ChecksumExtractorClassVisitor classVisitor;

    public ChecksumExtractorAnnotationVisitor(ChecksumExtractorClassVisitor classVisitor) {
        super(Opcodes.ASM9);
        this.classVisitor = classVisitor;
    }

    @Override
    public void visit(String name, Object value) {
        // Calling equals on the constant means a null attribute name is simply skipped.
        if (ChecksumAnnotator.ORIGINAL_CLASS_CHECKSUM_VALUE.equals(name) && (value instanceof String)) {
            classVisitor.setClassChecksum((String) value);
        }
    }
}
