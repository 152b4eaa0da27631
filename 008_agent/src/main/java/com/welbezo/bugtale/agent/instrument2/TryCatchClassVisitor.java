/*
 * Two-pass rewriter. In the first pass, the class is recorded into a private ClassWriter while
 * TryCatchMethodVisitor2 collects the name+desc keys of methods that declare try/catch blocks into
 * a shared set. At visitEnd, the buffered bytes are run through AodiInstrumenter.instrument,
 * re-read, and replayed into FrameClassVisitor2 together with that set; FrameClassVisitor2 writes
 * to the real delegate. The set is complete by then because visitEnd follows every visitMethod.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

public final class TryCatchClassVisitor extends ClassVisitor {
    private final HashSet tryCatchMethods;
    private final ClassVisitor delegate;
    private final int classIndex;
    private final boolean logFrames;
    private final int classFlags;
    private final ClassVersion classVersion;
    private final IC methodLookup;

    private String className;

    public TryCatchClassVisitor(ClassVisitor delegate, int classIndex,
                                boolean logFrames,  int classFlags,
                                ClassVersion classVersion, IC methodLookup) {
        // With flags 0, this buffer keeps the max values and frames it is given rather than
        // computing them.
        super(Opcodes.ASM9, new ClassWriter(0));
        this.tryCatchMethods = new HashSet();

        this.classIndex = classIndex;
        this.delegate = delegate;
        this.logFrames = logFrames;
        this.classFlags = classFlags;
        this.classVersion = classVersion;
        this.methodLookup = methodLookup;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName,
                            String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                           String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);

        // A null visitor from the chain is returned as is, so that method is neither wrapped nor
        // scanned.
        if (methodVisitor == null) {
            return null;
        } else {
            String key = name + desc;
            IM mfi = this.methodLookup.getMethod(name, desc);
            return new TryCatchMethodVisitor2(methodVisitor, this.tryCatchMethods, key, mfi);
        }
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
        ClassWriter cw = (ClassWriter)this.cv;
        byte[] bytes = cw.toByteArray();
        byte[] bufferN = AodiInstrumenter.instrument(bytes, TT.config.dbgM, this.classIndex, this.className, this.classFlags, this.classVersion, this.methodLookup);
        ClassReader secCR = new ClassReader(bufferN);
        // As in FrameClassVisitor, stack map frames are skipped on the re-read (flag 4,
        // SKIP_FRAMES) when classVersion says frames are not to be generated.
        int readFlags = classVersion.shouldGenerateFrames() ? 0 : 4;
        secCR.accept(new FrameClassVisitor2(this.delegate, this.tryCatchMethods, this.logFrames, this.methodLookup), readFlags);
    }
}
