/*
 * First pass of frame instrumentation for one class. It records into its own ClassWriter rather
 * than the delegate, gives each method that has code a frame id and a frame object, and notes
 * which methods call CHM4RK3R statically. When the class ends, the buffered bytes go through
 * AodiInstrumenter.instrument, are parsed again and replayed into FrameApplyClassVisitor. That
 * visitor writes to the real delegate using the frame map and invoking-method set filled here.
 * Both collections are complete before the replay, because visitEnd follows every visitMethod.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.logging.HeaplessInstrumenter;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public final class FrameClassVisitor extends ClassVisitor {
    /**
     * The final output target; it is not the super visitor, which is the private ClassWriter
     * buffer.
     */
    private final ClassVisitor delegate;
    private final HashMap frameMap;
    private final int ownerId;
    private final HashSet invokingMethods;

    /**
     * Plain method names, without descriptors, whose frames are marked hitless.
     */
    private final HashSet filterNames;
    private final HashMap diagnostics;
    private final IC methodLookup;
    private final int classIndex;
    private final boolean filterEnabled;
    private final boolean logFrames;
    /**
     * Set only when the names array is exactly one entry, "*"; every frame is then hitless
     * regardless of filterNames.
     */
    private final boolean matchAllMethods;
    private final  ClassVersion classVersion;
    private int classAccess;
    private String className;

    public FrameClassVisitor(ClassVisitor delegate, int ownerId, ClassVersion classVersion,
                             boolean logFrames, boolean filterEnabled, String[] names,
                             int classIndex, HashMap diagnostics, IC methodLookup) {
        // With ClassWriter flags 0, the buffer computes neither max stack/locals nor stack map
        // frames, so it keeps the values the input supplies.
        super(Opcodes.ASM9, new ClassWriter( 0));
        this.delegate = delegate;
        this.frameMap = new HashMap();
        this.ownerId = ownerId;
        this.invokingMethods = new HashSet();

        this.classVersion = classVersion;
        this.logFrames = logFrames;
        this.filterEnabled = filterEnabled;
        this.filterNames = new HashSet();
        Collections.addAll(this.filterNames, names);
        this.matchAllMethods = names.length == 1 && names[0].equals("*");
        this.classIndex = classIndex;
        this.diagnostics = diagnostics;
        this.methodLookup = methodLookup;
    }

    @Override
    public final void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
        super.visit(version, access, className, signature, superName, interfaces);
        this.className = className;
        this.classAccess = access;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        String key = name + desc;
        IM mfi = methodLookup.getMethod(name, desc);
        // A scanner is built for every method, but only methods with code receive it; native and
        // abstract methods get the raw visitor below.
        StaticCallScanner scanner = new StaticCallScanner(methodVisitor, invokingMethods, key, mfi);


        // Native and abstract methods have no code to instrument
        if ((access & 0x500) != 0) return methodVisitor;
        // A result of -1 means no frame id exists; that method then gets only the scanner and no
        // frame.
        long frameId = getFrameId(name, desc);
        if (TT.config.vI) LoggerUtil.info("V-INST: gFI (rtsup):  frameId = " + frameId + ", method = " + className + ";" + key);
        if (frameId == -1) {
            return scanner;
        } else {
            // The frame is hitless when all methods match or this method's name is in the filter
            boolean noHits = matchAllMethods || this.filterNames.contains(name);
            if (TT.config.vI && noHits) {
                LoggerUtil.info("Marking frame as hitless: frameId = " + frameId + ", method = " + className + ";" + key);
            }

            AbstractFrame frame;
            FullFrame fullFrame = null;
            // Frames are chosen in this priority order. The lM setting gives a LiteFrame. With
            // filtering disabled, the method gets an active FullFrame plus a second FullFrame that
            // differs in the eighth constructor argument and is passed on as fullFrame. A loader
            // method under filtering gets a FullFrame with the ninth argument set and is logged.
            // Any other filtered method gets a deactivated FullFrame, which FrameApplyClassVisitor
            // treats like a missing frame.
            if(TT.config.lM) {
                frame = new LiteFrame(access, this.className, name, desc, (int) frameId, classVersion, classAccess);
            } else if (!this.filterEnabled) {
                frame = new FullFrame(access, className, name, desc, (int) frameId, classVersion, classAccess, false, false, noHits);
                fullFrame = new FullFrame(access, className, name, desc, (int) frameId, classVersion, classAccess, true, false, noHits);
            } else if (LoaderMethodFilter.isLoaderMethod(className, name, desc)) {
                frame = new FullFrame(access, className, name, desc, (int) frameId,  classVersion, classAccess, false, true, noHits);
                LoggerUtil.info("Invalid frame: " + className + "." + name + desc);
            } else {
                frame = new FullFrame(access, className, name, desc, (int) frameId, classVersion, classAccess, false, false, noHits);
                frame.deactivate();
            }

            return new FrameSelectingMethodVisitor(scanner, frameMap, frame, fullFrame, diagnostics, mfi);
        }
    }

    /**
     * Resolves the id for className.name+desc under ownerId. With eNC set, it asks
     * TT.tvmOperations and, when cC is also set, records the result through
     * HeaplessInstrumenter.addFrameIndex. Otherwise it reads the index already held by
     * HeaplessInstrumenter.
     */
    private long getFrameId(String name, String desc) {
        if (TT.config.eNC) {
            String uniqueMethodName = this.className + "." + name + desc;
            long frameId = TT.tvmOperations.getFrameId(ownerId, uniqueMethodName);
            if (TT.config.cC) {
                HeaplessInstrumenter.addFrameIndex(ownerId, uniqueMethodName, frameId);
            }
            return frameId;
        } else {
            String uniqueMethodName = this.className + "." + name + desc;
            return HeaplessInstrumenter.getFrameIndex(ownerId, uniqueMethodName);
        }
    }

    @Override
    public final void visitEnd() {
        // The buffered class is ended first so that toByteArray sees the complete class.
        super.visitEnd();
        ClassWriter cw = (ClassWriter)this.cv;
        byte[] bufferN = cw.toByteArray();
        // The buffered bytes are instrumented again before the second pass, so the frames are
        // applied to that output rather than to the bytes read here.
        byte[] buffer = AodiInstrumenter.instrument(bufferN, TT.config.dbgM, ownerId, this.className, this.classIndex, classVersion, methodLookup);
        ClassReader secCR = new ClassReader(buffer);
        // Stack map frames are skipped on the re-read when classVersion says frames are not to be
        // generated; otherwise they pass through to the apply pass.
        int readFlags = classVersion.shouldGenerateFrames() ? 0 : 4; // 4 = ClassReader.SKIP_FRAMES
        secCR.accept(new FrameApplyClassVisitor(this.delegate, this.frameMap, this.invokingMethods, this.logFrames, this.diagnostics, this.methodLookup), readFlags);
    }
}
