/*
 * Per-method integer index table. A subclass fills it in analyze through putIndex, and getIndex
 * returns -1 for an empty key, a missing key or a stored null.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.util.HashMap;

public abstract class SlotIndexRegistry
{
    private final HashMap indexes = new HashMap();

    public abstract void analyze(ClassReader reader);

    /**
     * Expects a non-null key; only the empty string is screened.
     */
    public final int getIndex(String methodKey) 
    {
        if (methodKey.isEmpty())
        {
            return -1;
        }
        Integer value = (Integer)this.indexes.get(methodKey);
        if (value == null) 
        {
            return -1;
        }
        return value;
    }

    public final void putIndex(String methodKey, Integer index) 
    {
        if (methodKey == null || methodKey.isEmpty())
        {
            return;
        }
        this.indexes.put(methodKey, index);
    }
}
