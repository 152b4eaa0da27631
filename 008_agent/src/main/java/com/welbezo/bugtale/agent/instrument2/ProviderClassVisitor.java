/*
 * ASM class visitor placed in front of the ClassWriter. visit looks up the MethodProvider
 * registered for the class's internal name, and visitMethod hands each method that provider
 * targets to provider.transform inside a fresh MethodContext. Methods the provider does not
 * target, or whose transform returns null, go straight to the writer unchanged. The sites list,
 * index table, index map and IC slots are shared by every context created for the class.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;

public final class ProviderClassVisitor extends ClassVisitor
{
    private final List sites;
    private final Map providers;
    private final boolean computeFrames;
    private final Object attachment;
    private final SlotIndexRegistry indexTable;
    private final int access;
    private String className;
    private MethodProvider provider;
    private Map indexMap;

    private final IC localSlots;

    public ProviderClassVisitor(ClassWriter parent, List sites, Map providers, boolean computeFrames,
                                int access, Object attachment, SlotIndexRegistry indexTable, Map indexMap, IC localSlots)
    {
        super(Opcodes.ASM9,parent);
        this.sites = sites;
        this.providers = providers;
        this.computeFrames = computeFrames;
        this.attachment = attachment;
        this.indexTable = indexTable;
        this.access = access;
        this.indexMap = indexMap;
        this.localSlots = localSlots;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
    {
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
        this.provider = (MethodProvider) this.providers.get(this.className);
        // With no provider the field stays null, so visitMethod passes every method through and
        // the class is still written.
        if (this.provider == null) {
            LoggerUtil.error(String.format ("Could not find provider for class %s", className));
            return;
        }
        // Set before any method is visited, since ClassReader calls visit first.
        this.provider.setComputeFrames(this.computeFrames);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) 
    {
        MethodVisitor parentVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        // There is nothing to wrap when the writer returns no visitor.
        if (parentVisitor == null || this.provider == null) 
        {
            return parentVisitor;
        }
        // Identities are name plus descriptor, for example toString()Ljava/lang/String;, matching
        // the sets built by MethodProvider.
        String methodIdentity = name + descriptor;
        if (!this.provider.isTargeted(this.className, methodIdentity)) 
        {
            return parentVisitor;
        }
        MethodContext context = new MethodContext(parentVisitor, this.sites, this.access, this.className, name, descriptor, this.attachment, this.indexTable, this.indexMap, localSlots);
        context = this.provider.transform(context);
        if(context == null)
            return parentVisitor;

        return context.getWrappedVisitor();
    }
}
