/*
 * Second pass of frame instrumentation: it rewrites each method of a class that has already been
 * buffered, choosing per method from state gathered by FrameClassVisitor in the first pass. The
 * frame map (keyed by AbstractFrame.keyOf(name, desc)) and the set of name+desc keys for methods
 * that call CHM4RK3R statically are shared with that pass and read here. A method with an active
 * frame gets a FrameEmittingMethodVisitor. A method with no frame or an inactive frame gets a
 * FrameMethodVisitor if it is in that set, and otherwise passes through unchanged. The class and
 * super names must be captured in visit before any visitMethod uses them.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.HashSet;

public final class FrameApplyClassVisitor extends ClassVisitor {
    private final HashMap frameMap;
    /**
     * Keys are the method name followed by its descriptor, with no separator, as StaticCallScanner
     * adds them; lookups here must build the key the same way.
     */
    private final HashSet invokingMethods;
    private final boolean logFrames;
    private String superName;
    private String className;
    /**
     * Per-method note strings, keyed like the frame map; when this is null, no notes are written.
     */
    private final HashMap diagnostics;
    private final IC methodLookup;


    public FrameApplyClassVisitor(ClassVisitor delegate, HashMap frameMap, HashSet invokingMethods, boolean logFrames, HashMap diagnostics, IC methodLookup) {
        super(Opcodes.ASM9, delegate);
        this.frameMap = frameMap;
        this.invokingMethods = invokingMethods;
        this.logFrames = logFrames;
        this.diagnostics = diagnostics;
        this.methodLookup = methodLookup;
    }

    @Override
    public final void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
        super.visit(version, access, className, signature, superName, interfaces);
        this.className = className;
        this.superName = superName;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The lookup happens before delegating; a null result means the first pass left no frame
        // for this name and descriptor.
        AbstractFrame frame = (AbstractFrame) this.frameMap.get(AbstractFrame.keyOf(name, desc));
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);

        IM mfi = methodLookup.getMethod(name, desc);
        if (logFrames) {
            LoggerUtil.info("LV: Method Frames: (" + this.className + "." + name + desc + ")");
        }

            if (frame == null) {
                 if (this.diagnostics != null) {
                    String key = AbstractFrame.keyOf(name, desc);
                    String mDiag = (String) this.diagnostics.get(key);
                    // Notes accumulate: the text is appended to any note already stored for this
                    // key rather than replacing it.
                    if (mDiag == null) mDiag = "";
                    mDiag += "in-filter but w/o frame ";
                    this.diagnostics.put(key, mDiag);
                 }

                if (invokingMethods.contains(name + desc)) {
                    return new FrameMethodVisitor(methodVisitor, access, className, name, desc, superName, logFrames, mfi);
                }

                // All other methods leave untouched
                return methodVisitor;
            } else {
                // An inactive frame (FrameClassVisitor deactivates frames when the filter is on
                // and the method is not a loader method) is handled exactly like a missing one.
                if (!frame.isActive()) {
                    if (invokingMethods.contains(name + desc)) {
                        return new FrameMethodVisitor(methodVisitor, access, className, name, desc, superName, logFrames, mfi);
                    }

                    // Otherwise, leave this method untouched
                   return methodVisitor;
                }

                // Registers the frame id, slot count and discard offset with the frame's locals
                // helper before FrameEmittingMethodVisitor is built, because that visitor's
                // constructor reads the same helper and writes its toString into diagnostics.
                frame.getLocalsHelper().register(frame.getFrameId(), frame.getSlotCount(), frame.getDiscardOffset());
                if(TT.config.lAS) LoggerUtil.info("Method: " + this.className + "." + name + desc + " " + frame);
                return new FrameEmittingMethodVisitor(methodVisitor, frame, name, this.superName, this.logFrames, this.diagnostics, mfi);
            }
    }
}
