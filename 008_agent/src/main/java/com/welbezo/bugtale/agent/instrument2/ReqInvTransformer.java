package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.reqinv.RII;

import java.util.List;
import java.util.Map;

/**
 * Runs ReqInvClassVisitor over the methods from attachment. attachment must be an RII, or the cast fails
 * with ClassCastException.
 */
public final class ReqInvTransformer extends AbstractClassTransformer
{
    public ReqInvTransformer(final ClassReader classReader,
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
        final RII info = (RII) attachment;
        final Map methods = info.grtim();
        final ReqInvClassVisitor cv = new ReqInvClassVisitor(classWriter, sites, methods);
        // The class is always reported as transformed.
        classReader.accept(cv, 0);
        return true;
    }

}
