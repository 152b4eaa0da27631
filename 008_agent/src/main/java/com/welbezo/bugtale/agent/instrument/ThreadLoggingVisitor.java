package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.runtime.tvm.IC;

/**
 * The logMethods (lM) pass over java.lang.Thread, the only class TT applies it to, and the only
 * pass Thread gets when the current thread class must not be instrumented. The Thread fields the
 * logMethods runtime uses (iS$, iSP$, iUSP$, lH$) are added by the host and set up lazily by LTF,
 * and the agent gives no sign of any further code this pass puts into Thread, so this is the
 * plainest form: it passes every event on unchanged.
 */
public class ThreadLoggingVisitor extends ClassVisitor {

    public ThreadLoggingVisitor(ClassVisitor cv, IC cache) {
        super(Opcodes.ASM9, cv);
    }
}
