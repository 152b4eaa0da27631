/*
 * Base for objects that name the methods they rewrite, as a map from class name to a set of method
 * identities, and that rewrite each such method through transform.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MethodProvider
{
    /**
     * Filled by calling the abstract createMethodMap while this base class is being constructed,
     * before subclass fields are assigned, so an override must not rely on its own instance
     * fields.
     */
    private final Map methodsByClass = this.createMethodMap();
    protected boolean computeFrames;

    public final void setComputeFrames(boolean computeFrames) 
    {
        this.computeFrames = computeFrames;
    }

    public abstract MethodContext transform(MethodContext context);

    protected abstract Map createMethodMap();

    public final Map getMethodsByClass() 
    {
        return this.methodsByClass;
    }

    public final Set getMethodsFor(String className) 
    {
        Set handicappedMethods = (Set) this.methodsByClass.get(className);
        if (handicappedMethods != null)
            return handicappedMethods;
        return Collections.emptySet();
    }

    public final boolean isTargeted(String className, String methodIdentity) 
    {
        Set targets = (Set) this.methodsByClass.get(className);
        return targets != null && targets.contains(methodIdentity);
    }

    /**
     * Replaces any existing set for className instead of merging. One identity gives an immutable
     * singleton set; several, or none, give a HashSet.
     */
    protected static Map addMethods(Map map, String className, String... identities) 
    {
        if (map == null) 
        {
            map = new HashMap();
        }
        if (identities.length == 1) 
        {
            map.put(className, Collections.singleton(identities[0]));
        } else 
        {
            map.put(className, new HashSet(Arrays.asList(identities)));
        }
        return map;
    }

    protected static Map singletonMethods(String className, String methodIdentity) 
    {
        return Collections.singletonMap(className, Collections.singleton(methodIdentity));
    }
}
