/*
 * Claims the noticeError overloads described by NoticeErrorSignature and wraps each matched
 * method's visitor in a NoticeErrorInjector set up for that overload.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class NoticeErrorHook extends MethodProvider
{

    @Override
    protected final Map createMethodMap()
    {
        final Set all = new HashSet();
        NoticeErrorSignature[] values;

        values = NoticeErrorSignature.values();
        for (final NoticeErrorSignature sig : values)
        {
            // Keys are name plus descriptor, e.g. "noticeError(Ljava/lang/Throwable;)V" for T.
            all.add("noticeError" + sig.noticeDescriptor);
        }
        return Collections.singletonMap("com/newrelic/api/agent/NewRelic", all);
    }

    @Override
    public final MethodContext transform(final MethodContext methodId)
    {
        final NoticeErrorSignature sig = NoticeErrorSignature.fromDescriptor(methodId
                .getMethodDesc());
        // A descriptor matching none of the eight signatures yields null, and no visitor is
        // attached.
        if (sig == null)
        {
            return null;
        }
        return methodId.setWrappedVisitor(new NoticeErrorInjector(methodId.setFrameStateKind(22), sig));
    }

}
