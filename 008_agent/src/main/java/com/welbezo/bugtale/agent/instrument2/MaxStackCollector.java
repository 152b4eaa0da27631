/*
 * Scans a class with ASM and builds a map from method identity (name plus descriptor, such as
 * run()V) to a value that MaxStackRecorder records from visitMaxs. Entries are seeded from the
 * caller's identities. When the caller passes only the sentinel calcAllMethods<>, an entry is
 * created instead for every method whose access flags pass a mask.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MaxStackCollector extends ClassVisitor
{
    private final HashMap maxStackByMethod;
    private final boolean calcAllMethods;

    public static Map collectMaxStacks(ClassReader reader, Collection methodIdentities)
    {
        MaxStackCollector collector;
        if (isCalcAllMethods(methodIdentities)) 
        {
            collector = new MaxStackCollector(true);
        } else 
        {
            collector = new MaxStackCollector(methodIdentities);
        }
        // Flags 0 keeps method code, so ASM reports visitMaxs for each method with a Code
        // attribute; identities that have no code or are absent from the class keep the -1
        // placeholder.
        reader.accept(collector, 0);
        return collector.maxStackByMethod;
    }

    private MaxStackCollector(boolean calcAllMethods) 
    {
        super(Opcodes.ASM9, null);
        this.maxStackByMethod = new HashMap();
        this.calcAllMethods = calcAllMethods;
    }

    private MaxStackCollector(Collection methodIdentities) 
    {
        this(false);
        for (String identity : (Collection<String>) methodIdentities) 
        {
            this.maxStackByMethod.put(identity, -1);
        }
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) 
    {
        // The delegate is null, so parent is null and methods that are not recorded are simply
        // skipped.
        MethodVisitor parent = super.visitMethod(access, name, descriptor, signature, exceptions);
        String key = name + descriptor;
        // In all-methods mode, methods whose access flags share any bit with the mask 5442 are
        // left out.
        boolean validAccess = (access & 5442) == 0;
        if (this.calcAllMethods && validAccess)
        {
            this.maxStackByMethod.put(key, -1);
        } else if (!this.maxStackByMethod.containsKey(key)) 
        {
            return parent;
        }
        return new MaxStackRecorder(parent, key, this.maxStackByMethod);
    }

    private static boolean isCalcAllMethods(Collection methodIdentities) 
    {
        // The size check comes first, so an empty collection never reaches firstEquals, whose
        // iterator.next() would throw.
        return methodIdentities.size() == 1 && MaxStackCollector.firstEquals(methodIdentities, "calcAllMethods<>");
    }

    private static boolean firstEquals(Collection methodIdentities, String value) 
    {
        Iterator iterator = methodIdentities.iterator();
        String first = (String)iterator.next();
        return first.equals(value);
    }
}
