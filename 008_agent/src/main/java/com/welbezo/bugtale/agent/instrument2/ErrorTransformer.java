/*
 * Supplies two error hooks to the provider-driven transformer base: one for the noticeError
 * overloads and one for Throwable.getStackTrace. The hooks are indexed once into a static map.
 * Every instance returns that same shared map from getProviders, whichever constructor built it.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class ErrorTransformer extends AbstractProviderTransformer
{
    /**
     * Built once at class load by indexProviders and never rebuilt, so every instance shares it.
     */
    private static final Map transformers = indexProviders(
            new NoticeErrorHook(),
            new StackTraceHook());

    public ErrorTransformer(final ClassReader reader,
            final ClassWriter writer,
            final List sites,
            final Object owner,
            final boolean computeFrames)
    {
        super(reader, writer, sites, owner, computeFrames);
    }

    public ErrorTransformer(final ClassReader reader,
            final ClassWriter writer,
            final List sites,
            final Object owner,
            final boolean computeFrames,
            final int start,
            final int end,
            final IC methods)
    {
        super(reader, writer, null, null, computeFrames, start, end, methods);
    }

    @Override
    protected final Map getProviders()
    {
        return transformers;
    }
}
