/*
 * Compact logger for a module sync. It logs a few one-line milestones, remembers the backend
 * response and the class counts of each finished jar, and at the end prints the base class
 * summaries from them. The stored response is read by classpathBuildingStarted,
 * classpathBuildingFinished and updateClasspathFinished, so updateClasspathBackendResult must come
 * before any of them.
 */
package com.welbezo.bugtale.service.manager.classpath.building.log;

import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.manager.classpath.ClasspathData;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathRequest;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathResponse;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarDataCollector;
import com.welbezo.common.messages.ServiceProto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ClasspathBuildingShortStory extends BaseClasspathBuildingStory {
    /**
     * Class counts per jar, keyed by the jar's checksum, filled as jars finish and read in
     * updateClasspathFinished; a jar that finishes twice keeps only its last counts.
     */
    private final Map<String, JarDataStats> jarsStats = Maps.newHashMap();
    private UpdateClasspathResponse updateClasspathResponse;

    @Override
    public void updateClasspathStarted() {
        logger.info("Module sync started.");
    }

    @Override
    public void updateClasspathBackendRequest(final UpdateClasspathRequest request) {
        logger.info("Sending module sync request to backend. Checksum: {}.",
                request.getClasspathChecksumHex());
    }

    @Override
    public void updateClasspathBackendResult(final UpdateClasspathResponse ucpResponse) {
        // Only stored, not logged; later events take the classpath key and the new-jar list from
        // this response.
        updateClasspathResponse = ucpResponse;
    }

    @Override
    public void invalidatingMissingClasspathFile(String checksumHex, String jarId) {
        logger.info("Module entity {} ({}) could not be loaded; invalidating.",
                checksumHex,
                jarId);
    }

    @Override
    public void classpathBuildingStarted(List<JarDataCollector> jarCollectors, Collection<JarCollectorData> jarDatas) {
        final int newJarsCount = updateClasspathResponse.getInternalBackendResponse().getNewJarsCount();
        final String classpathKey = updateClasspathResponse.getInternalBackendResponse().getClasspath().getKey();
        // The count reported is the backend's new-jar count, not the size of jarDatas or the
        // number of collectors.
        logger.info("Building {}: Uploading {} module datas.", classpathKey, newJarsCount);
    }

    @Override
    public void classpathBuildingJarFinished(
            final JarCollectorData jarData,
            final int totalClassesCount,
            final int visitedClassesCount,
            final int succeedClassesCount) {
        final JarDataStats jarStats = new JarDataStats(
                totalClassesCount,
                visitedClassesCount,
                succeedClassesCount);
        jarsStats.put(jarData.getJar().getChecksum(), jarStats);
    }

    @Override
    public void classpathBuildingFinished(final ClasspathData classpathData) {
        // Prints the new and service-new jar keys from the stored response before the line naming
        // where the data was saved.
        printClasspathUpdateComplete(updateClasspathResponse);
        logger.info("Module sync data {} saved to {}.",
                classpathData.getClasspathKey(),
                classpathData.getFilePath());
    }

    @Override
    public void updateClasspathFinished(ClasspathData classpathData) {
        // Prints the per-module table first, then the completion line, using the classpath key
        // from the stored response.
        printClasspathData(classpathData, jarsStats);

        final ServiceProto.PUpdateClasspathResult ucpResult =
                updateClasspathResponse.getInternalBackendResponse();
        logger.info("Module sync {} completed.",
                ucpResult.getClasspath().getKey());
    }
}
