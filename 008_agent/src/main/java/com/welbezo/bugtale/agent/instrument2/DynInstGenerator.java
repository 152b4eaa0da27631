/*
 * Generates, on demand and once per method id, a small class whose static mE method bumps a
 * counter field in ReqInvStats. It reuses the write path of RecordingClassGenerator but replaces
 * its field loop, so the class gets a private constructor and mE instead of static fields.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class DynInstGenerator extends RecordingClassGenerator {

    public final boolean ensureDynInst(int methodId, int numBlocks) {
        // E.g. methodId 42 gives the name <pP>/f/DynInst$42.
        String className = classNamePrefix() + methodId;
        if (generatedNames.containsKey(className)) {
            return true;
        }
        // Unlike ensureRecordingClass, this writes with an empty suffix straight into the
        // recording directory, with no temporary file or rename. numBlocks only names the counter
        // field in mE.
        return generateClass(
            TT.config.recordingDir,
            className, "", numBlocks);
    }

    @Override
    protected final void addFields(ClassWriter cw, int counterLimit) {
        addDefaultConstructor(cw);
        addCounterMethod(cw, counterLimit);
    }

    // ------------------------ Configuration ---------------------------

    @Override
    protected final int fieldCount() {
        // The field settings are not read here, since addFields is overridden and never runs the
        // base loop.
        return 0;
    }

    @Override
    protected final String fieldNamePrefix() {
        return null;
    }

    @Override
    protected final String fieldDescriptor() {
        return null;
    }

    @Override
    protected final String classNamePrefix() {
        return TT.config.pP + "/f/DynInst$";
    }

    // ------------------------ CLASS Template ---------------------------

    private static void addDefaultConstructor(ClassVisitor cv) {
        // Constructor
        MethodVisitor ctor = cv.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC,
                "<init>", "()V", null, null);
        ctor.visitCode();
        ctor.visitVarInsn(Opcodes.ALOAD, 0);
        ctor.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        ctor.visitInsn(Opcodes.RETURN);
        // The ClassWriter is built with flag 0, so max sizes are given by hand: one stack slot and
        // one local for this.
        ctor.visitMaxs(1, 1);
        ctor.visitEnd();
    }

    private static void addCounterMethod(ClassVisitor cv, int counterLimit) {
        // static mE(): increments the ReqInvStats counter field rSC<counter>
        MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                "mE", "()V", null, null);
        mv.visitCode();
        // ReqInvStats.rSC<counter>++
        String name = new StringBuilder("rSC").append(counterLimit).toString();
        // E.g. counterLimit 7 makes mE run ReqInvStats.rSC7++.
        mv.visitFieldInsn(Opcodes.GETSTATIC, "com/welbezo/bugtale/agent/stats/ReqInvStats", name, "I");
        mv.visitInsn(Opcodes.ICONST_1);
        mv.visitInsn(Opcodes.IADD);
        mv.visitFieldInsn(Opcodes.PUTSTATIC, "com/welbezo/bugtale/agent/stats/ReqInvStats", name, "I");

        mv.visitInsn(Opcodes.RETURN);
        // Two stack slots hold the field value and the constant 1. There are no locals, since mE
        // is static with no arguments.
        mv.visitMaxs(2, 0);
        mv.visitEnd();
    }

}
