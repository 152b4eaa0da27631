/*
 * Callback contract through which a classpath update reports its progress: one method per event,
 * from start, backend request and result, through per-jar building, to completion or a missing
 * result. It extends RemotePersistenceStory, which supplies the upload events that the base class
 * also overrides.
 */
package com.welbezo.bugtale.service.manager.classpath.building.log;

import com.welbezo.bugtale.service.manager.classpath.ClasspathData;
import com.welbezo.bugtale.service.manager.classpath.building.MutableClasspathEntity;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathRequest;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathResponse;
import com.welbezo.bugtale.service.persistence.RemotePersistenceStory;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarDataCollector;

import java.util.Collection;
import java.util.List;

public interface ClasspathBuildingStory extends RemotePersistenceStory {

    void updateClasspathStarted();

    void updateClasspathBackendRequest(UpdateClasspathRequest request);

    void updateClasspathBackendResult(UpdateClasspathResponse ucpResponse);

    void invalidatingMissingClasspathFile(String checksumHex, String jarId);

    void classpathBuildingStarted(List<JarDataCollector> jarCollectors, Collection<JarCollectorData> jarDatas);

    /**
     * The verbose implementation shows visitedJarsCount and totalJarsCount as a progress pair next
     * to the jar name.
     */
    void classpathBuildingJarStarted(JarCollectorData jarData, List<JarDataCollector> collectorsInUse, int visitedJarsCount, int totalJarsCount);

    /**
     * The verbose implementation closes the indent opened by classpathBuildingJarStarted in both
     * this event and classpathBuildingJarFinished, so exactly one of them should follow each jar
     * start.
     */
    void classpathBuildingJarSkipped(JarCollectorData jarData);

    void classpathBuildingJarFinished(JarCollectorData jarData, int totalClassesCount, int visitedClassesCount, int succeedClassesCount);

    void classpathBuildingNewEntities(List<MutableClasspathEntity> newEntities);

    void classpathBuildingFinished(ClasspathData classpathData);

    /**
     * changed tells whether the existing classpath was altered; the verbose implementation logs
     * only when it is true.
     */
    void existingClasspathUpdated(ClasspathData classpathData, boolean changed);

    void updateClasspathFinished(ClasspathData classpathData);

    void badUpdateClasspathResult(UpdateClasspathRequest ucpRequest);
}
