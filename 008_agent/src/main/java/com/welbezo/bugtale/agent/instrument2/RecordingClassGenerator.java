package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.FileUtil;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.codec.io.FU;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Produces generated classes whose names are a prefix plus an integer suffix. It tracks, JVM-wide,
 * which names were generated and which failed.
 */
public abstract class RecordingClassGenerator {

    public static ConcurrentHashMap generatedNames = new ConcurrentHashMap();
    private static ConcurrentHashMap failedNames = new ConcurrentHashMap();
    public static ConcurrentHashMap publishedNames = new ConcurrentHashMap();

    public static final Object PRESENT = new Object();

    protected abstract int fieldCount();

    protected abstract String classNamePrefix();
    protected abstract String fieldNamePrefix();
    protected abstract String fieldDescriptor();

    protected static final Integer ZERO = 0;

    public final boolean ensureRecordingClass(int suffix) {
        String className = classNamePrefix() + suffix;

        // A name counts as generated even if its file came from another generator instance,
        // because these maps are static.
        if (generatedNames.containsKey(className)) {
            return true;
        }

        try {
            // A class file already present in the cache directory, from an earlier run or another
            // process, is accepted as is.
            File destClassFile = FileUtil.ensureWritablePathToClass(TT.config.classCacheDir, className);
            if (destClassFile.exists()) {
                return true;
            }

            String tempFilePath = TT.config.recordingDir + className + "_temp.class";
            if (!generateClass(TT.config.recordingDir, className, "_temp", suffix)) {
                // put returns null only for the first failure of a name, so each class name logs
                // its error at most once.
                if (failedNames.put(className, PRESENT) == null) {
                    LoggerUtil.error("ERROR: Failed to generate recording class: " + className);
                }
                return false;
            }

            FU.mWP(tempFilePath, tempFilePath);
            File tempFile = new File(tempFilePath);
            // The class is written to a temp file first and then renamed, so the cache directory
            // never holds a half-written class file.
            if (tempFile.renameTo(destClassFile)) {
                return true;
            }
            tempFile.delete();

            // If the rename failed but the target now exists, another writer finished first and
            // the class is usable.
            if (destClassFile.exists()) {
                return true;
            }
            if (failedNames.put(className, PRESENT) == null) {
                LoggerUtil.error("ERROR: Failed to generate recording class: " + className + " (not writable)");
            }
        } catch (Throwable e) {
            if (failedNames.put(className, PRESENT) == null) {
                LoggerUtil.error("ERROR: Failed to generate recording class: " + className, e);
            }
        }
        return false;
    }

    /**
     * Synchronized per generator instance; the repeated containsKey check skips names generated
     * while this caller waited.
     */
    protected final synchronized boolean generateClass(String outputDir, String className, String suffixOverride, int classSuffipxForNameGeneration) {
        if (generatedNames.containsKey(className)) {
            return true;
        }

        try {

        // No frame or max computation is needed, since the base template adds only fields and
        // targets Java 5, which has no stack map frames.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(
                Opcodes.V1_5,
                Opcodes.ACC_PUBLIC,
                className, null, "java/lang/Object", null);
        addFields(cw, classSuffipxForNameGeneration);
        cw.visitEnd();

        byte[] b = cw.toByteArray();

        FileOutputStream out = null;
        boolean success = true;
        try {
            out = FileUtil.openClassFileForWrite(outputDir, className + suffixOverride, false);
            out.write(b);
        } catch (Throwable e) {
            success = false;
            LoggerUtil.error("Failed to generate recording class: " + className, e);
        } finally {
            IOUtil.closeQuietly(out);
        }

        generatedNames.put(className, PRESENT);
        return success;

        } catch (Throwable e) {
            try {
                LoggerUtil.error("Inst: Generating class \"" + className + "\" failed: " + e.getMessage());
            } catch (Throwable _e) {}
        }
        return false;
    }

    protected void addFields(ClassWriter cw, int suffix) {
        for (int i = 0; i < fieldCount(); i++) {
            // Each field is public static and gets the constant initial value 0. For example, a
            // fieldCount of 3 gives the fields prefix0, prefix1 and prefix2.
            FieldVisitor fv = cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, fieldNamePrefix() + i, fieldDescriptor(), null, ZERO);
            fv.visitEnd();
        }
    }

}
