/*
 * Class visitor that reads a class's checksum from its OriginalClassChecksum annotation. Only
 * invisible (class-retention) annotations of that type are handed to a
 * ChecksumExtractorAnnotationVisitor, and getClassChecksum returns null until setClassChecksum has
 * been called.
 */
package com.welbezo.common.sanitizer.visitors;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class ChecksumExtractorClassVisitor extends ClassVisitor {

    private String classChecksum = null;

    public ChecksumExtractorClassVisitor() {
        super(Opcodes.ASM9);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        if (!visible && "Lcom/welbezo/common/sanitizer/OriginalClassChecksum;".equals(desc)) {
            return new ChecksumExtractorAnnotationVisitor(this);
        }
        return null;
    }

    public String getClassChecksum() {
        return classChecksum;
    }

    void setClassChecksum(String classChecksum) {
        this.classChecksum = classChecksum;
    }
}
