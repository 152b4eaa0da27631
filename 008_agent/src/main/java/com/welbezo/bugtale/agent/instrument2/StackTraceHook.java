/*
 * Claims Throwable.getStackTrace and wraps its visitor in a ThrowableReturnInjector, which adds a
 * call before each ARETURN.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.util.Map;

public final class StackTraceHook extends MethodProvider
{

    @Override
    protected final Map createMethodMap()
    {
        return singletonMethods("java/lang/Throwable", "getStackTrace()[Ljava/lang/StackTraceElement;");
    }

    @Override
    public final MethodContext transform(final MethodContext methodId)
    {
        // There is no descriptor check here, unlike in NoticeErrorHook.
        return methodId.setWrappedVisitor(new ThrowableReturnInjector(methodId.setFrameStateKind(22)));
    }

}
