/*
 * Rewrites a class using the mapping carried by a MappingInfo attachment. The mapping's keys are
 * what it reports to AbstractClassTransformer as targets, and applying the transform replays the
 * read class into the writer through a ConstantInjectingClassVisitor.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.instrument.MappingInfo;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MappingClassVisitor extends AbstractClassTransformer {

    public MappingClassVisitor(ClassReader reader, ClassWriter writer, List sites, Object attachment, boolean ___keepFrames) {
        super(reader, writer, sites, attachment, ___keepFrames);
    }

    @Override
    protected final Collection getTargetKeys() {
        return getMapping().keySet();
    }

    @Override
    protected final boolean applyTransform() {
        Map mapping = getMapping();
        final ConstantInjectingClassVisitor constantsAdder = new ConstantInjectingClassVisitor(classWriter, sites, mapping, indexMap);
        // With flags 0 the reader skips and expands nothing, so debug info and frames reach the
        // visitor as they are. The result is reported as true in every case.
        classReader.accept(constantsAdder, 0);
        return true;
    }

    private Map getMapping() {
        final Map mapping;
        // Anything other than a MappingInfo, including null, gives an empty map, so getTargetKeys is
        // empty too.
        if (attachment != null && attachment instanceof MappingInfo)
            mapping = ((MappingInfo) attachment).getMapping();
        else mapping = Collections.emptyMap();
        return mapping;
    }
}
