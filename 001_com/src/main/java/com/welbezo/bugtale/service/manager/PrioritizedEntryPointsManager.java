/*
 * Converts the four entry point lists from the service settings into one agent message:
 * prioritized and deprioritized, each for classes and for packages. Every entry, package names
 * included, goes through JavaUtil.toInternalClassName, and each list keeps its own order. An empty
 * input list leaves the matching field empty.
 */
package com.welbezo.bugtale.service.manager;

import com.google.common.collect.Lists;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.AppProto;
import com.welbezo.common.util.JavaUtil;

import java.util.List;

public class PrioritizedEntryPointsManager
{
    public static AgentProto.PInternalPrioritizedEntryPoints updatePrioritizedEntryPoints(AppProto.PServiceFaceSettings settings)
    {
        List<String> prioritizedEntryPointsClasses = Lists.newLinkedList();
        List<String> deprioritizedEntryPointsClasses = Lists.newLinkedList();
        List<String> prioritizedEntryPointsPackages = Lists.newLinkedList();
        List<String> deprioritizedEntryPointsPackages = Lists.newLinkedList();

        // Each settings list feeds exactly one output list, and the loops share no state, so they
        // can run in any order.
        AppProto.PServicePrioritizedEntryPoints entryPoints = settings.getPrioritizedEntryPoints();
        for (String entryPoint : entryPoints.getPrioritizedClassesList())
        {
            prioritizedEntryPointsClasses.add(JavaUtil.toInternalClassName(entryPoint));
        }

        for (String entryPoint : entryPoints.getPrioritizedPackagesList())
        {
            // Package names use the same class-name conversion as classes.
            prioritizedEntryPointsPackages.add(JavaUtil.toInternalClassName(entryPoint));
        }

        for (String entryPoint : entryPoints.getDeprioritizedClassesList())
        {
            deprioritizedEntryPointsClasses.add(JavaUtil.toInternalClassName(entryPoint));
        }

        for (String entryPoint : entryPoints.getDeprioritizedPackagesList())
        {
            deprioritizedEntryPointsPackages.add(JavaUtil.toInternalClassName(entryPoint));
        }

        // Keep each field paired with its own list. All four are plain string lists, so a swap
        // would still compile.
        return AgentProto.PInternalPrioritizedEntryPoints.newBuilder()
                .addAllPrioritizedEntryPointsClasses(prioritizedEntryPointsClasses)
                .addAllPrioritizedEntryPointsPackages(prioritizedEntryPointsPackages)
                .addAllDeprioritizedEntryPointsClasses(deprioritizedEntryPointsClasses)
                .addAllDeprioritizedEntryPointsPackages(deprioritizedEntryPointsPackages)
                .build();
    }
}
