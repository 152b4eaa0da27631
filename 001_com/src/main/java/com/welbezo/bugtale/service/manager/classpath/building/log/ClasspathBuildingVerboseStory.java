/*
 * Detailed logger that writes events as an indented tree. level holds the depth, and every message
 * built through info is prefixed with that many tabs; events that open a stage raise the level and
 * their matching closing events lower it. The pairs are update started and finished, building
 * started and finished, jar started and jar finished or skipped, and upload started and finished.
 * The backend request, response and urls events open and close their own nested block, and a
 * missed or repeated closing event shifts all following lines. The building phase is also timed
 * from its start event to its finish event.
 */
package com.welbezo.bugtale.service.manager.classpath.building.log;

import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.manager.classpath.ClasspathData;
import com.welbezo.bugtale.service.manager.classpath.building.MutableClasspathEntity;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathRequest;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathResponse;
import com.welbezo.bugtale.service.persistence.RemotePersistenceEntity;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarDataCollector;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.util.string.StringUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ClasspathBuildingVerboseStory extends BaseClasspathBuildingStory {
    /**
     * Current indent depth; it has no lower bound, and tabs() treats zero or below as no indent.
     */
    private int level;
    /**
     * Optional extra file text shown after a jar id by toJarName.
     */
    private final Map<String, String> jarIdToFile = Maps.newHashMap();
    /**
     * Set in classpathBuildingStarted and read in classpathBuildingFinished to report elapsed
     * milliseconds.
     */
    private long classpathBuildingStartMillis;

    /**
     * Builds one tab character per level, so level 2 gives two tabs; a level of zero or less gives
     * an empty string.
     */
    public String tabs() {
        String result = "";
        for(int i=0; i<level; i++) {
            result += "\t";
        }
        return result;
    }

    private void incLevel() {
        level++;
    }

    private void decLevel() {
        level--;
    }

    /**
     * The tabs are prepended to the message template, so the SLF4J {} placeholders in message
     * still bind to params.
     */
    private void info(final String message, final Object... params) {
        logger.info(tabs() + message, params);
    }

    /**
     * Returns the id alone when no file text is mapped for it, otherwise the id followed by the
     * text in parentheses, as in "core(core.jar)".
     */
    private String toJarName(final String jarId) {
        final String files = jarIdToFile.get(jarId);
        if (files == null) {
            return jarId;
        }
        return jarId + "(" + files + ")";
    }

    @Override
    public void updateClasspathStarted() {
        info("Update classpath started.");
        incLevel();
    }

    @Override
    public void updateClasspathBackendRequest(final UpdateClasspathRequest request) {
        info("Update classpath request summary (CS: {})",
                request.getClasspathChecksumHex());
        incLevel();
        // Each request entity is logged one level deeper using its own toString.
        for(final MutableClasspathEntity entity : request.getEntities().values()) {
            info(entity.toString());
        }
        decLevel();
    }

    @Override
    public void updateClasspathBackendResult(final UpdateClasspathResponse ucpResponse) {
        info("Update classpath response summary");
        incLevel();
        final ServiceProto.PUpdateClasspathResult result = ucpResponse.getInternalBackendResponse();
        final Map<String, MutableClasspathEntity> entityMap = ucpResponse.getEntities();
        info("(Ready: {}) (AppKey: {}:{})",
                result.getClasspathReady(),
                result.getAppKey().getServiceId(),
                result.getAppKey().getClasspathId());
        // The three lists are logged in the same format, with the status padded to eight
        // characters so the keys line up in a column: New, then Service, then Ready. Each jar's
        // entity is looked up in the response's entity map by the jar's checksum.
        for(final ServiceProto.PJar jar : result.getNewJarsList()) {
            final MutableClasspathEntity entity = entityMap.get(jar.getChecksum());
            final String status = StringUtil.padRight("New", 8);
            info("{}{}", status, entityToString(jar.getKey(), entity));
        }
        for(final ServiceProto.PJar jar : result.getServiceNewJarsList()) {
            final MutableClasspathEntity entity = entityMap.get(jar.getChecksum());
            final String status = StringUtil.padRight("Service", 8);
            info("{}{}", status, entityToString(jar.getKey(), entity));
        }
        for(final ServiceProto.PJar jar : result.getReadyJarsList()) {
            final MutableClasspathEntity entity = entityMap.get(jar.getChecksum());
            final String status = StringUtil.padRight("Ready", 8);
            info("{}{}", status, entityToString(jar.getKey(), entity));
        }
        decLevel();
    }

    /**
     * Formats "<jarId>: <checksum hex>", taking the checksum from the looked-up entity rather than
     * from the jar.
     */
    private String entityToString(final String jarId, final MutableClasspathEntity entity) {
        final StringBuilder sb = new StringBuilder();
        sb.append(jarId);
        sb.append(": ");
        sb.append(entity.getChecksumHex());
        return sb.toString();
    }

    @Override
    public void invalidatingMissingClasspathFile(String checksumHex, String jarId) {
        // Logged directly through the logger, so this line ignores the current indent.
        logger.info("Invalidating JID {}. missing classpath file", jarId);
    }

    @Override
    public void classpathBuildingStarted(List<JarDataCollector> jarCollectors, Collection<JarCollectorData> jarDatas) {
        info("Start collecting data for {} jars with these collectors {}",
                jarDatas.size(),
                jarCollectors);
        incLevel();
        // Start of the interval reported as "Done in ...ms" by classpathBuildingFinished.
        classpathBuildingStartMillis = System.currentTimeMillis();
    }

    @Override
    public void classpathBuildingJarStarted(JarCollectorData jarData, List<JarDataCollector> collectorsInUse, int visitedJarsCount, int totalJarsCount) {
        if (collectorsInUse.isEmpty()) {
            info("Skip {}, No collectors!", jarData.getJar().getKey());
        }

        // The indent raised here is lowered by classpathBuildingJarSkipped or
        // classpathBuildingJarFinished; the collector lines below are already one level deeper.
        info("Starting with {}, (Remaining {}/{})",
                toJarName(jarData.getJar().getKey()),
                visitedJarsCount, totalJarsCount);
        incLevel();
        for (final JarDataCollector jarCollector : collectorsInUse) {
            info("Collector {} is in use", jarCollector);
        }
    }

    @Override
    public void classpathBuildingJarSkipped(JarCollectorData jarData) {
        info("Skipped!");
        decLevel();
    }

    @Override
    public void uploadStarted(Map<String, RemotePersistenceEntity> entities) {
        info("About to upload {} files", entities.size());
        // The level stays raised until uploadFinished, so the url and per-file upload lines also
        // nest under this header.
        incLevel();

        for (final RemotePersistenceEntity entity : entities.values()) {
            info("{}: {}", entity.getName(), entity.getLocalFile());
        }
    }

    @Override
    public void urlsRetrieved(Map<String, RemotePersistenceEntity> entities) {
        info("Retrieved the following remote Urls");
        // urlsRetrieved opens and closes its own nested block, so the level after it is the same
        // as before it.
        incLevel();

        for (final RemotePersistenceEntity entity : entities.values()) {
            info("{}: {}", entity.getName(), entity.getUrl());
        }

        decLevel();
    }

    @Override
    public void uploadFile(RemotePersistenceEntity entity) {
        info("Upload {} to {}", entity.getLocalFile().getName(), entity.getUrl());
    }

    @Override
    public void uploadFinished(Map<String, RemotePersistenceEntity> entities) {
        info("Done!");
        decLevel();
    }

    @Override
    public void classpathBuildingJarFinished(JarCollectorData jarData, int totalClassesCount, int visitedClassesCount, int succeedClassesCount) {
        info("Finished! (total: {}) (visited: {}) (succeed: {})",
                totalClassesCount,
                visitedClassesCount,
                succeedClassesCount);
        decLevel();
    }

    @Override
    public void classpathBuildingFinished(ClasspathData classpathData) {
        // Elapsed time since classpathBuildingStarted. This line and the saving line are logged
        // without indent, and the level opened at building start is closed between them.
        final long diff = System.currentTimeMillis() - classpathBuildingStartMillis;
        logger.info("Done in {}ms!", diff);
        decLevel();
        logger.info("Saving classpath {} to {}",
                classpathData.getClasspathKey(), classpathData.getFilePath());
    }

    @Override
    public void updateClasspathFinished(ClasspathData classpathData) {
        // Closes the level opened by updateClasspathStarted; this line itself is logged without
        // indent.
        logger.info("Done!");
        decLevel();
    }

    @Override
    public void existingClasspathUpdated(ClasspathData classpathData, boolean changed) {
        // An unchanged classpath produces no line.
        if (changed) {
            info("Updating {}", classpathData.getClasspathKey());
        }
    }
}
