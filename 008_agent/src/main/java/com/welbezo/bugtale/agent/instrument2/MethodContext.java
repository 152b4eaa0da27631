/*
 * Carries what a MethodProvider needs to rewrite one method: the class and method names, the
 * downstream MethodVisitor, the shared site list, and the optional index table, index map and IC
 * slots. ProviderClassVisitor creates one for each targeted method. The provider's transform fills
 * the mutable parts through chained setters, and the visitor it stores with setWrappedVisitor
 * becomes the method's visitor. Visitors such as TryCatchMethodVisitor read the emitter, wrap
 * targets and site list back from it while the method body streams through.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public final class MethodContext
{
    private final int access;
    private final String className;
    private final String methodName;
    private final String methodDesc;
    private final MethodVisitor visitor;
    private final List sites;
    private final Object attachment;
    private final SlotIndexRegistry indexTable;

    /**
     * Starts empty, so a visitor that consults it wraps no calls until a provider sets targets;
     * keys are owner plus name plus descriptor.
     */
    private Set wrapTargets = Collections.emptySet();
    private MethodVisitor wrappedVisitor;
    private CallSiteRewriter emitter;
    private ArgEmitter frameSource;
    /**
     * Set to AodiInstrumenter.noOpResolver() in the constructor and replaced only through
     * setFrameStateKind.
     */
    private AodiIndexResolver frameState;
    private Map indexMap;
    private final IC localSlots;

    public MethodContext(MethodVisitor visitor, List sites, String className, String methodName, String methodDesc, Object attachment, SlotIndexRegistry indexTable)
    {
        // attachment and indexTable are not passed on
        this(visitor, sites, -1, className, methodName, methodDesc, null, null);
    }

    public MethodContext(MethodVisitor visitor, List sites, int access, String className, String methodName,
                         String methodDesc, Object attachment, SlotIndexRegistry indexTable, Map indexMap, IC localSlots)
    {
        this.access = access;
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
        this.visitor = visitor;
        this.sites = sites;
        this.attachment = attachment;
        this.indexTable = indexTable;
        this.frameState = AodiInstrumenter.noOpResolver();
        this.indexMap = indexMap;
        this.localSlots = localSlots;
    }

    /**
     * Fills access with -1, indexMap with null and localSlots with IC.invalid(), so
     * getMethodIndex returns -1 for contexts built this way.
     */
    private MethodContext(MethodVisitor visitor, List sites, int access, String className, String methodName,
                         String methodDesc, Object attachment, SlotIndexRegistry indexTable) {
        this(visitor, sites, -1, className, methodName, methodDesc, attachment, indexTable, null, IC.invalid());
    }

    public final int getAccess() 
    {
        return this.access;
    }

    public final String getClassName() 
    {
        return this.className;
    }

    public final String getMethodName() 
    {
        return this.methodName;
    }

    public final String getMethodDesc() 
    {
        return this.methodDesc;
    }

    public final List getSites() 
    {
        return this.sites;
    }

    public final MethodVisitor getVisitor() 
    {
        // The downstream visitor from the class writer; wrapping visitors forward to it.
        return this.visitor;
    }

    public final CallSiteRewriter getEmitter() 
    {
        return this.emitter;
    }

    public final ArgEmitter getFrameSource() 
    {
        return this.frameSource;
    }

    public final MethodVisitor getWrappedVisitor() 
    {
        // ProviderClassVisitor returns this as the method's visitor, so the method's instructions
        // flow through whatever chain the provider stored here.
        return this.wrappedVisitor;
    }

    public final Set getWrapTargets() 
    {
        return this.wrapTargets;
    }

    public final Object getAttachment() 
    {
        return this.attachment;
    }

    public final SlotIndexRegistry getIndexTable() 
    {
        return this.indexTable;
    }

    public final IC getLocalSlots()
    {
        return this.localSlots;
    }

    public final AodiIndexResolver getFrameState() 
    {
        return this.frameState;
    }

    /**
     * The setters return this so a provider can chain them and hand the same context back from
     * transform.
     */
    public final MethodContext setWrappedVisitor(MethodVisitor value) 
    {
        this.wrappedVisitor = value;
        return this;
    }

    public final MethodContext setFrameSource(ArgEmitter value) 
    {
        this.frameSource = value;
        return this;
    }

    public final MethodContext setEmitter(CallSiteRewriter value) 
    {
        this.emitter = value;
        return this;
    }

    public final MethodContext setWrapTargets(Set value) 
    {
        this.wrapTargets = value;
        return this;
    }

    /**
     * Replaces the resolver with AodiInstrumenter.resolverFor(value), which decides what value
     * means.
     */
    public final MethodContext setFrameStateKind(int value) 
    {
        this.frameState = AodiInstrumenter.resolverFor(value);
        return this;
    }

    /**
     * Looks up name plus descriptor, such as run()V, in indexMap; a null map and a missing key
     * both give -1.
     */
    public final int getMethodIndex() {
        if(indexMap == null) return -1;
        String methodIdentity = methodName+methodDesc;
        Integer index = (Integer) indexMap.get(methodIdentity);
        if(index != null)
            return index;
        else
            return -1;
    }

}
