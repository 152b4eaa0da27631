/*
 * Rewrites a class through MarkerClassVisitor when the transform owner is an NPI, whose gNWP value
 * sets the prefix that visitor matches.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.info.NPI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

public final class MarkerMethodTransformer extends AbstractClassTransformer
{
    public MarkerMethodTransformer(final ClassReader reader,
            final ClassWriter writer,
            final List sites,
            final Object owner,
            final boolean computeFrames)
    {
        super(reader, writer, sites, owner, computeFrames);
    }

    @Override
    protected final boolean applyTransform()
    {
        // A null or non-NPI owner returns false before the reader is accepted, so nothing is
        // written to the writer.
        if (!(owner instanceof NPI))
        {
            return false;
        }
        final NPI info = (NPI) owner;
        final MarkerClassVisitor mcv = new MarkerClassVisitor(writer, info);
        reader.accept(mcv, 0);
        return true;
    }

}
