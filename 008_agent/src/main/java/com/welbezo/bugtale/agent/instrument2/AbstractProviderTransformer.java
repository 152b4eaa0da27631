package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public abstract class AbstractProviderTransformer extends AbstractClassTransformer
{
    private final int access;
    private final IC localSlots;

    protected AbstractProviderTransformer(ClassReader classReader, ClassWriter classWriter, List sites, Object attachment, boolean computeFrames)
    {
        this(classReader, classWriter, sites, attachment, computeFrames, -1, 0, IC.invalid());
    }

    protected AbstractProviderTransformer(ClassReader classReader, ClassWriter classWriter, List sites, Object attachment,
                                          boolean computeFrames, int access, int additionalFlags, IC localSlots)
    {
        super(classReader, classWriter, sites, attachment, computeFrames, additionalFlags);

        this.access = access;
        this.localSlots = localSlots;
    }

    /**
     * Maps each class name to the provider that lists it. When two providers list the same class,
     * the later argument wins.
     */
    protected static Map indexProviders(MethodProvider ... providers)
    {
        Map indexedProviders = new HashMap();
        for(MethodProvider provider : providers)
        {
            for(String className : (Set<String>) provider.getMethodsByClass().keySet())
                indexedProviders.put(className, provider);
        }
        return indexedProviders;
    }

    protected abstract Map getProviders();

    /**
     * Returning null skips analysis, and contexts then carry no index table.
     */
    protected SlotIndexRegistry createIndexTable() 
    {
        return null;
    }

    @Override
    protected final boolean applyTransform()
    {
        SlotIndexRegistry indexTable = createIndexTable();
        if (indexTable != null) 
        {
            indexTable.analyze(this.classReader);
        }
        // Providers are looked up by the class name the visitor receives. That is the internal,
        // slash-separated form, so getProviders must be keyed that way, as classReader.getClassName
        // also returns.
        ProviderClassVisitor visitor = new ProviderClassVisitor(this.classWriter, this.sites, getProviders(), computeFrames,
                                                                                this.access, this.attachment, indexTable, this.indexMap, this.localSlots);
        this.classReader.accept(visitor, this.flags);
        return true;
    }

    /**
     * Returns a fresh copy of the targeted identities for this class. Returns an empty list when
     * there is no provider map or no provider for the class.
     */
    @Override
    protected final Collection getTargetKeys()
    {
        Map providers = getProviders();
        if (providers == null)
            return Collections.emptyList();

        String className = classReader.getClassName();
        MethodProvider provider = (MethodProvider) providers.get(className);
        if(provider == null)
            return Collections.emptyList();

        Set excludedIdentities = provider.getMethodsFor(className);
        ArrayList excluded = new ArrayList();
        excluded.addAll(excludedIdentities);
        return excluded;
    }

}
