/*
 * Rebuilds class files from agent-sent class descriptions and writes a batch of them to one file.
 * generateNoppedClasses writes a little-endian count, then one record per class built by
 * getNoppedClass. getNoppedClass drives one ASM ClassWriter through the header, fields, methods
 * and a checksum annotation. The method bodies come from ASMUtil.visitMethodAsNops, using the
 * method length, line map and locals. annotateUnsignedLocals marks the unsigned locals of a method
 * by slot index. A config flag also dumps each class to its own .class file beside the batch.
 */
package com.welbezo.bugtale.service.classgenerator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.asm.ASMUtil;
import com.welbezo.common.util.collections.Pair;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoppedClassGenerator {

    /**
     * getNoppedClass writes these annotation descriptors and attribute names into the generated
     * classes. Anything that reads them back has to use the same strings.
     */
    public static final String CHECKSUM_ANNOTATION_NAME = "Lcom/welbezo/common/ChecksumData;";
    public static final String ILCHECKSUM_ANNOTATION_ATT_NAME = "ILChecksum";
    public static final String SYMBOLS_ANNOTATION_ATT_NAME = "Symbols";
    public static final String PE_GUID_CHECKSUM_ATT_NAME = "PEGuidChecksum";

    public static final String METHOD_METADATA_ANNOTATION_NAME = "Lcom/welbezo/common/MethodMetadata;";
    public static final String TOKEN_ANNOTATION_ATT_NAME = "MethodToken";

    private static final Logger logger = LoggerFactory.getLogger(NoppedClassGenerator.class);

    /**
     * Record layout: int class count, then for each class a long loader index, an int name length,
     * the name bytes, an int class length and the class bytes.
     */
    public static void generateNoppedClasses(AgentProto.PNoppedJavaClasses classes) {

        FileOutputStream fo = null;
        DataOutputStream dataOut = null;
        try {
            String path = classes.getBatchPath();

            fo = new FileOutputStream(path);
            dataOut = new DataOutputStream(fo);

            // DataOutputStream writes big-endian, so every number is byte-reversed to land
            // little-endian in the file.
            dataOut.writeInt(Integer.reverseBytes(classes.getClassesCount()));

            // Read once per batch, not once per class.
            boolean dumpNoppedClasses = ServiceConfigHelper.isDumpNoppedClasses();

            for (AgentProto.PNoppedJavaClass clazz : classes.getClassesList()) {
                // The class is built before its record starts, so its byte length is known when
                // the length field is written.
                byte[] classBytes = getNoppedClass(clazz);
                dataOut.writeLong(Long.reverseBytes(clazz.getLoaderIndex()));
                // writeBytes emits one byte per char, so the byte count equals the String length
                // written just before it.
                dataOut.writeInt(Integer.reverseBytes(clazz.getName().length()));
                dataOut.writeBytes(clazz.getName());
                dataOut.writeInt(Integer.reverseBytes(classBytes.length));
                dataOut.write(classBytes);

                // A failed dump is only logged; the batch record for this class is already
                // written, and the loop goes on.
                if (dumpNoppedClasses) {
                    FileOutputStream fos = null;
                    try {
                        int lastSeparator = path.lastIndexOf(File.separator);
                        String directory = path.substring(0, lastSeparator + 1);
                        // This part keeps the leading separator, and split("_")[1] takes the
                        // second underscore-separated token of it. A name with no underscore
                        // throws and is caught below. For a file "batch_1234_x" the prefix becomes
                        // "AgentPID_1234_timeStamp_<seconds>_". A class "com/foo/Bar$1" is saved
                        // as "com_foo_Bar$1.class".
                        String classFile = path.substring(lastSeparator);
                        String classPrefix = "AgentPID_" + classFile.split("_")[1] + "_timeStamp_" +
                                (System.currentTimeMillis() / 1000) + "_";
                        String classPath = directory + classPrefix + clazz.getName().replaceAll("[^A-Za-z0-9$]", "_") +
                                ".class";
                        fos = new FileOutputStream(classPath);
                        fos.write(classBytes);
                        fos.flush();
                    } catch (Exception e) {
                        logger.info("Failed to dump nopped class: {}.", clazz.getName());
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // After an IOException the batch file is left with whatever records were written
            // before the failure.
            logger.error("Error writing classbytes for batch " + classes.getBatchPath() + ". ", e);
        } finally {
            IOUtil.closeQuietly(dataOut);
            IOUtil.closeQuietly(fo);
        }
    }

    /**
     * Builds the bytes of one class from its description. Anything not in the description, such as
     * generic signatures and interfaces, is passed as null and left out.
     */
    public static byte[] getNoppedClass(AgentProto.PNoppedJavaClass clazz) {
        int version = clazz.getVersion();
        String superName = clazz.getSuperName();
        // An empty superName means none was sent; java/lang/Object is used so the class always has
        // a superclass.
        if (superName.isEmpty()) {
            superName = "java/lang/Object";
        }
        String sourceFile = clazz.getSourceFile();
        // Try to extract file name if a path is provided
        if (sourceFile == null || sourceFile.isEmpty()) {
            // A null source name makes visitSource write no source file name.
            sourceFile = null;
        } else {
            int lastSeparator = sourceFile.lastIndexOf(File.separatorChar);
            // Only this platform's separator is searched, and one at index 0 is kept. So
            // "src/a/Foo.java" becomes "Foo.java", while "/Foo.java" stays as it is.
            if (lastSeparator > 0) {
                sourceFile = sourceFile.substring(lastSeparator + 1);
            }
        }

        // Flag 0 means ASM computes neither max stack and locals nor frames. Whatever
        // visitMethodAsNops emits is written as is.
        ClassWriter classWriter = new ClassWriter(0);
        classWriter.visit(
                version,
                clazz.getAccessFlags(),
                clazz.getName(),
                null,
                superName,
                null
        );

        for (AgentProto.PNoppedJavaField field : clazz.getFieldsList()) {
            FieldVisitor fv = classWriter.visitField(
                    field.getAccessFlags(),
                    field.getName(),
                    field.getDesc(),
                    null,
                    null
            );
            // The unsigned flag is optional, and only an explicit true adds the runtime-visible
            // marker annotation.
            if (field.hasIsUnsigned() && field.getIsUnsigned()) {
                AnnotationVisitor av = fv.visitAnnotation("Lcom/welbezo/common/UnsignedField;", true);
                if (av != null) {
                    av.visitEnd();
                }
            }
            fv.visitEnd();
        }

        for (AgentProto.PNoppedJavaMethod method : clazz.getMethodsList()) {
            MethodVisitor mv = classWriter.visitMethod(
                    method.getAccessFlags(),
                    method.getName(),
                    method.getDesc(),
                    null,
                    null
            );
            if (method.hasToken()) {
                AnnotationVisitor av = mv.visitAnnotation(METHOD_METADATA_ANNOTATION_NAME, true);
                if (av != null) {
                    av.visit(TOKEN_ANNOTATION_ATT_NAME, method.getToken());
                    av.visitEnd();
                }
            }
            // Locals keep their list order. For the line map, a repeated instruction number keeps
            // the line of its last entry, since HashMap.put overwrites.
            List<Pair<String, String>> locals = Lists.newLinkedList();
            for (AgentProto.PNoppedJavaMethodLocal local : method.getLocalsList()) {
                locals.add(Pair.of(local.getName(), local.getDesc()));
            }
            Map<Integer, Integer> instructions = Maps.newHashMap();
            for (AgentProto.PNoppedJavaMethodInstruction instruction : method.getInstructionsToLinesList()) {
                instructions.put(instruction.getInstruction(), instruction.getLine());
            }

            // Method annotations have to be visited before ASM is given the method's code, so this
            // call comes before visitMethodAsNops.
            annotateUnsignedLocals(method.getLocalsList(), mv);

            ASMUtil.visitMethodAsNops(
                    mv,
                    method.getAccessFlags(),
                    method.getDesc(),
                    method.getLength(),
                    instructions,
                    locals
            );
        }

        // The checksum annotation is written on every class; PEGuidChecksum is added only when the
        // description has it.
        AnnotationVisitor av = classWriter.visitAnnotation(CHECKSUM_ANNOTATION_NAME, true);
        if (av != null) {
            av.visit(ILCHECKSUM_ANNOTATION_ATT_NAME, clazz.getIlChecksum());
            av.visit(SYMBOLS_ANNOTATION_ATT_NAME, clazz.getAttachedSymbols());
            if (clazz.hasPeGuidChecksum()) {
                av.visit(PE_GUID_CHECKSUM_ATT_NAME, clazz.getPeGuidChecksum());
            }
            av.visitEnd();
        }

        classWriter.visitSource(sourceFile, null);
        classWriter.visitEnd();
        return classWriter.toByteArray();
    }

    /**
     * Each local's slot index is the running sum of ASMUtil.primitiveDescSize over the locals
     * before it. With sizes 2 and 1, for example, the second local sits at index 2. That index is
     * what the annotation records.
     */
    private static void annotateUnsignedLocals(List<AgentProto.PNoppedJavaMethodLocal> localsList, MethodVisitor mv) {
        List<Integer> unsignedLocalIndexes = Lists.newLinkedList();
        int localIndex = 0;
        for (AgentProto.PNoppedJavaMethodLocal local : localsList) {
            if (local.hasIsUnsigned() && local.getIsUnsigned()) {
                unsignedLocalIndexes.add(localIndex);
            }
            localIndex += ASMUtil.primitiveDescSize(local.getDesc());
        }
        // No annotation is written when no local is unsigned.
        if (!unsignedLocalIndexes.isEmpty()) {
            AnnotationVisitor av = mv.visitAnnotation("Lcom/welbezo/common/UnsignedLocals;", true);
            if (av != null) {
                AnnotationVisitor annArray = av.visitArray("value");
                if (annArray != null) {
                    for (int unsignedLocalIndex : unsignedLocalIndexes) {
                        // ASM expects array elements to be visited with a null name.
                        annArray.visit(null, unsignedLocalIndex);
                    }
                    annArray.visitEnd();
                }
                av.visitEnd();
            }
        }
    }
}
