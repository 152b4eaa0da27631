/*
 * Immutable pair of ints; of stores its first argument as maxLocals and its second as maxStack.
 */
package com.welbezo.bugtale.agent.instrument2;

final class StackSizes
{
    final int maxLocals;
    final int maxStack;

    private StackSizes(final int locals, final int stack)
    {
        maxLocals = locals;
        maxStack = stack;
    }

    static StackSizes of(final int locals, final int stack)
    {
        return new StackSizes(locals, stack);
    }

}
