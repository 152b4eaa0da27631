/*
 * Reads the Symbols string and the PEGuidChecksum long from a class's ChecksumData annotation in
 * raw class bytes, using ASM. Each public method parses the bytes anew with a
 * CheckSumDataClassVisitor, which hands the annotation to CheckSumDataAnnotationAttVisitor. That
 * visitor writes the matching values back into the class visitor, and the method then reads one of
 * them.
 */
package com.welbezo.bugtale.service.providers;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymbolsProvider {

    public static final long INVALID_GUID_CHECKSUM = -1L;

    protected static final Logger logger = LoggerFactory.getLogger(SymbolsProvider.class);

    private static final String UNKNOWN_ASSEMBLY = "unknown assembly";

    public String attachedSymbols(String className, byte[] classBytes) {
        try {
            ClassReader cr = new ClassReader(classBytes);
            CheckSumDataClassVisitor cv = new CheckSumDataClassVisitor();
            // SKIP_CODE skips method bodies, since only class-level annotations are read.
            cr.accept(cv, ClassReader.SKIP_CODE);

            // A class without the annotation yields the empty-string default, not
            // UNKNOWN_ASSEMBLY, which is returned only when parsing throws.
            return cv.getAttachedSymbolsAttribute();
        } catch (Exception e) {
            logger.error("Unable to extract symbols annotation for {} from class bytes ({} bytes).",
                         className, classBytes.length, e);
        }

        return UNKNOWN_ASSEMBLY;
    }

    public long peGuidChecksum(String className, byte[] classBytes) {
        try {
            ClassReader cr = new ClassReader(classBytes);
            CheckSumDataClassVisitor cv = new CheckSumDataClassVisitor();
            cr.accept(cv, ClassReader.SKIP_CODE);

            return cv.getPeGuidChecksumAttribute();
        } catch (Exception e) {
            logger.error("Unable to extract pe guid checksum annotation for {} from class bytes ({} bytes).",
                         className, classBytes.length, e);
        }

        // -1 comes back both when parsing throws and, through the visitor's default, when the
        // annotation or element is missing.
        return INVALID_GUID_CHECKSUM;
    }

    public class CheckSumDataClassVisitor extends ClassVisitor {
        private String attachedSymbols;
        private long peGuidChecksum;

        public CheckSumDataClassVisitor() {
            super(Opcodes.ASM9);

            this.attachedSymbols = "";
            this.peGuidChecksum = INVALID_GUID_CHECKSUM;
        }

        public void setAttachedSymbolsAttribute(String attachedSymbols) {
            this.attachedSymbols = attachedSymbols;
        }

        public String getAttachedSymbolsAttribute() {
            return attachedSymbols;
        }

        public void setPeGuidChecksumAttribute(long peGuidChecksum) {
            this.peGuidChecksum = peGuidChecksum;
        }

        public long getPeGuidChecksumAttribute() {
            return peGuidChecksum;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (descriptor.equals("Lcom/welbezo/common/ChecksumData;")) {
                return new CheckSumDataAnnotationAttVisitor(this);
            }

            // Returning null tells ASM to skip all other annotations.
            return null;
        }
    }

    private static class CheckSumDataAnnotationAttVisitor extends AnnotationVisitor {

        /**
         * The class visitor whose fields receive the extracted values.
         */
        private final CheckSumDataClassVisitor cv;

        public CheckSumDataAnnotationAttVisitor(CheckSumDataClassVisitor cv) {
            super(Opcodes.ASM9);
            this.cv = cv;
        }

        @Override
        public void visit(java.lang.String name, java.lang.Object value) {
            // Values of another type are ignored, so an int PEGuidChecksum would leave the default
            // -1 in place.
            if (name.equals("Symbols") && (value instanceof String)) {
                cv.setAttachedSymbolsAttribute((String) value);
            } else if (name.equals("PEGuidChecksum") && (value instanceof Long)) {
                cv.setPeGuidChecksumAttribute((Long) value);
            }
        }
    }
}
