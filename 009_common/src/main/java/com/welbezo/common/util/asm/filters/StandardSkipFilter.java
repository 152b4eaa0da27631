package com.welbezo.common.util.asm.filters;

import com.welbezo.common.util.filter.Filter;

import org.objectweb.asm.tree.AbstractInsnNode;

/**
 * Passes the nodes that are not real instructions and so are skipped when counting: labels,
 * frames and, when asked, line numbers.
 */
public class StandardSkipFilter extends Filter<AbstractInsnNode> {

    private final boolean skipLineNumbers;

    public StandardSkipFilter(boolean skipLineNumbers) {
        this.skipLineNumbers = skipLineNumbers;
    }

    @Override
    public boolean passes(AbstractInsnNode candidate) {
        switch (candidate.getType()) {
            case AbstractInsnNode.LABEL:
            case AbstractInsnNode.FRAME:
                return true;
            case AbstractInsnNode.LINE:
                return skipLineNumbers;
            default:
                return false;
        }
    }
}
