/*
 * Turns the ignored-exception names from the service settings into an agent message, converting
 * each name with JavaUtil.toInternalClassName and keeping the order of the settings. An empty
 * settings list yields a message with no entries.
 */
package com.welbezo.bugtale.service.manager;

import com.google.common.collect.Lists;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.AppProto;
import com.welbezo.common.util.JavaUtil;

import java.util.List;

public class IgnoredExceptionsManager
{
    public static AgentProto.PInternalIgnoredExceptions updateIgnoredExceptions(AppProto.PServiceFaceSettings settings)
    {
        List<String> ignoredExceptionsClasses = Lists.newLinkedList();

        AppProto.PServiceIgnoredExceptions ignoredExceptions = settings.getIgnoredExceptions();
        for (String exception : ignoredExceptions.getIgnoredExceptionsList())
        {
            // Conversion happens here, so the agent message carries only converted names.
            ignoredExceptionsClasses.add(JavaUtil.toInternalClassName(exception));
        }

        return AgentProto.PInternalIgnoredExceptions.newBuilder()
                .addAllIgnoredExceptions(ignoredExceptionsClasses)
                .build();
    }
}
