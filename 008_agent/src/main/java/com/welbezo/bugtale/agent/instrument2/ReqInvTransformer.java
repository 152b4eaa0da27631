/*
 * Rewrites a class through a ReqInvClassVisitor built from the writer, the sites list and the
 * method map that the RII owner's grtim returns.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.reqinv.RII;

import java.util.List;
import java.util.Map;

public final class ReqInvTransformer extends AbstractClassTransformer
{
    public ReqInvTransformer(final ClassReader reader,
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
        // Unlike MarkerMethodTransformer there is no type check here: an owner that is not an RII
        // makes this cast throw ClassCastException.
        final RII info = (RII) owner;
        final Map methods = info.grtim();
        final ReqInvClassVisitor cv = new ReqInvClassVisitor(writer, sites, methods);
        reader.accept(cv, 0);
        return true;
    }

}
