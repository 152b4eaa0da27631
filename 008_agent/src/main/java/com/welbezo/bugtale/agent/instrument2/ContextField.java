/*
 * Names the per-thread fields that instrumented code reads and writes on java.lang.Thread, pairing
 * each constant with the field name and the JVM type descriptor that BytecodeHelper passes to
 * GETFIELD and PUTFIELD.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public enum ContextField
{
    ExceptionAddress("exad$", "J"),
    XmenCallsCount("tlcc$", "I"),
    CerebroCallsCount("crcc$", "I"),
    CyderCycle("snf$", "J"),
    CyderServerCallsCount("sscc$", "I"),
    CyderClientCallsCount("sccc$", "I"),
    TwoFaceNoThrow("tfnt$", "I"),
    ExceptionHash("exh$", "J"),
    ThrowableObject("tobj$", "Ljava/lang/Throwable;"),
    TinyLinkStartIndex("tlsin$", "I"),
    LogFaceId("tlfi$", "I"),
    PrioritizedContextHash("pctx$", "J"),
    ContextHash("ctx$", "J"),
    PrioritizedWeakContextHash("pwctx$", "J"),
    WeakContextHash("wctx$", "J"),
    DeprioritizedContextHash("dctx$", "J"),
    DeprioritizedWeakContextHash("dwctx$", "J"),
    TwoFaceKey("tfk$", "J"),
    CompiledHandlerPrevention("chp$", "I"),
    AmonWebappName("amn$", "Ljava/lang/String;"),
    /**
     * Type.getDescriptor builds the object descriptor, here Ljava/lang/Object;.
     */
    NeoLeafFrame("lF$", Type.getDescriptor(Object.class)),
    ContextStartTime("cst$", "J"),
    ParallaxId("prid$", "J"),
    WeakParallaxId("wprid$", "J"),
    ParallaxStartTime("prst$", "J"),
    WeakParallaxStartTime("wprst$", "J"),
    ParallaxThreshold("prth$", "J"),
    WeakParallaxThreshold("wprth$", "J"),
    ParallaxDepthCounter("prdc$", "I"),
    WeakParallaxDepthCounter("wprdc$", "I"),
    IntStackPos("iSP$", "I"),
    ;

    private final String fieldName;
    private final String descriptor;

    private ContextField(String fieldName, String descriptor)
    {
        this.fieldName = fieldName;
        this.descriptor = descriptor;
    }

    public final String getFieldName() 
    {
        return this.fieldName;
    }

    public final String getDescriptor()
    {
        return this.descriptor;
    }
}
