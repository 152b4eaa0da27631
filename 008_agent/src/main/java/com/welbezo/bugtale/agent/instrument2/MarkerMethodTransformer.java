package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.info.NPI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

/**
 * Runs WrapperClassVisitor, then MarkerClassVisitor, when attachment is an NPI. For any other attachment it returns false without
 * reading the class.
 */
public final class MarkerMethodTransformer extends AbstractClassTransformer
{
    public MarkerMethodTransformer(final ClassReader classReader,
            final ClassWriter classWriter,
            final List sites,
            final Object attachment,
            final boolean computeFrames)
    {
        super(classReader, classWriter, sites, attachment, computeFrames);
    }

    @Override
    protected final boolean applyTransform()
    {
        if (!(attachment instanceof NPI))
        {
            return false;
        }
        final NPI info = (NPI) attachment;
        final MarkerClassVisitor mcv = new MarkerClassVisitor(classWriter, info);
        // Flags 0 keep the debug information and frames read from the class.
        classReader.accept(new WrapperClassVisitor(mcv, info), 0);
        return true;
    }

}
