package com.welbezo.stubs.javabase;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the native host, which runs java.lang.Thread, Throwable and ThreadLocal through the
 * agent's instrumentation before they load, adding the per-thread and per-exception fields the agent
 * reads and writes. This writes the running JDK's classes with those fields (and a public
 * Throwable.detailMessage) to the directory given, for --patch-module java.base=that directory.
 */
public class JavaBaseFieldsGenerator {

    private static final String[] THREAD_FIELDS = {
        "amn$", "Ljava/lang/String;", "cIF$", "I", "cIL$", "Z", "cSR$", "I", "crb$", "[Ljava/lang/Object;",
        "crbi$", "I", "crcc$", "I", "crpi$", "[B", "crti$", "J", "cst$", "J", "ctl$", "Z", "ctx$", "J",
        "ctxfi$", "I", "dctx$", "J", "dctxfi$", "I", "dwctx$", "J", "dwctxfi$", "I", "eNCC$", "I",
        "f$", "Ljava/lang/Object;", "fID$", "J", "fLen$", "I", "fst$", "Ljava/lang/Object;", "hCS$", "Z",
        "hCT$", "[J", "hCT$gWI$", "J", "hCT$wI$", "J", "hPE$", "Z", "hi$", "I", "hk$", "J", "iEU$", "Z",
        "iFC$", "I", "iP$", "Z", "iS$", "[I", "iSP$", "I", "iUSP$", "I", "inm$", "Z", "lF$", "Ljava/lang/Object;",
        "lFFLCT$", "J", "lH$", "I", "pRET$", "Z", "pST$", "J", "pTF$", "Ljava/lang/Throwable;", "pctx$", "J",
        "pctxfi$", "I", "prdc$", "I", "prid$", "J", "prst$", "J", "prth$", "J", "pwctx$", "J", "pwctxfi$", "I",
        "sHS$", "[J", "sh$", "J", "snf$", "J", "tC$", "I", "tPP$", "Z", "tSA$", "J", "tSA3rd$", "J", "tcos$", "I",
        "tlcc$", "I", "tlfi$", "I", "tlsin$", "I", "tobj$", "Ljava/lang/Throwable;", "wctx$", "J", "wctxfi$", "I",
        "wprdc$", "I", "wprid$", "J", "wprst$", "J", "wprth$", "J",
        "exad$", "J", "sscc$", "I", "sccc$", "I", "tfnt$", "I", "tfk$", "J", "chp$", "I", "exh$", "J",
    };
    private static final String[] THREAD_STATIC_FIELDS = { "pA$", "Z", "ie$", "Z" };
    private static final String[] THROWABLE_FIELDS = {
        "exh$", "J", "fTHT$", "J", "hTL$", "Z", "hi$", "I", "hk$", "J", "hn$", "Z", "iE$", "Z", "nc$", "I",
    };
    private static final String[] THREAD_LOCAL_FIELDS = { "pki$", "I" };

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        write(out, "java/lang/Thread", THREAD_FIELDS, THREAD_STATIC_FIELDS, null);
        write(out, "java/lang/Throwable", THROWABLE_FIELDS, new String[0], "detailMessage");
        write(out, "java/lang/ThreadLocal", THREAD_LOCAL_FIELDS, new String[0], null);
    }

    private static void write(Path out, String name, final String[] fields, final String[] staticFields,
                              final String makePublic) throws IOException {
        ClassReader reader;
        try (InputStream in = Object.class.getResourceAsStream("/" + name + ".class")) {
            reader = new ClassReader(in);
        }
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public FieldVisitor visitField(int access, String fieldName, String desc, String sig, Object value) {
                if (fieldName.equals(makePublic)) {
                    access = (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
                }
                return super.visitField(access, fieldName, desc, sig, value);
            }

            @Override
            public void visitEnd() {
                for (int i = 0; i < fields.length; i += 2) {
                    super.visitField(Opcodes.ACC_PUBLIC, fields[i], fields[i + 1], null, null).visitEnd();
                }
                for (int i = 0; i < staticFields.length; i += 2) {
                    super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE,
                            staticFields[i], staticFields[i + 1], null, null).visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        Path file = out.resolve(name + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, writer.toByteArray());
    }
}
