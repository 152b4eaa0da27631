/*
 * Shared base for the classpath-building log stories. create() picks a verbose or a short subclass
 * from the service config. Every event of ClasspathBuildingStory and of the inherited upload
 * events gets an empty body here, so a subclass overrides only the events it logs. Two events have
 * fixed output here: a missing backend result and newly saved modules. Two formatting helpers,
 * printClasspathUpdateComplete and printClasspathData, are called by subclasses with the backend
 * response and with per-jar statistics the subclass gathered itself; JarDataStats is the record
 * those statistics are kept in.
 */
package com.welbezo.bugtale.service.manager.classpath.building.log;

import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.classpath.ClasspathData;
import com.welbezo.bugtale.service.manager.classpath.ClasspathEntitiesMap;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.bugtale.service.manager.classpath.building.MutableClasspathEntity;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathRequest;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathResponse;
import com.welbezo.bugtale.service.manager.classpath.entity.ClasspathEntity;
import com.welbezo.bugtale.service.persistence.RemotePersistenceEntity;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarDataCollector;
import com.welbezo.common.messages.ServiceProto;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseClasspathBuildingStory implements ClasspathBuildingStory {
    /**
     * Named after the base class, so log lines from both subclasses appear under this one logger
     * category.
     */
    protected final Logger logger = LoggerFactory.getLogger(BaseClasspathBuildingStory.class);

    /**
     * Returns a new instance on each call, chosen by the verbose-building flag at that moment;
     * both subclasses keep per-run state such as a stats map or an indent level, so each instance
     * carries the state of the run it is used for.
     */
    public static BaseClasspathBuildingStory create() {
        if (ServiceConfigHelper.isVerboseClasspathBuilding()) {
            return new ClasspathBuildingVerboseStory();
        }
        return new ClasspathBuildingShortStory();
    }

    @Override
    public void badUpdateClasspathResult(final UpdateClasspathRequest ucpRequest) {
        logger.error("No result returned for module sync {} ({} modules)",
                ucpRequest.getClasspathChecksumHex(),
                ucpRequest.getEntities().size());
    }

    /**
     * Builds one line from the backend result: the classpath key, then the keys of new jars and of
     * service-new jars, each list comma-separated and ended by a period, or "None." when empty.
     * For example, new jars a and b with no service jars give "Module sync K finished. New: a, b.
     * Env-new: None."
     */
    protected void printClasspathUpdateComplete(final UpdateClasspathResponse classpathResponse) {
        final ServiceProto.PUpdateClasspathResult result = classpathResponse.getInternalBackendResponse();
        final String classpathKey = result.getClasspath().getKey();
        final StringBuilder sb = new StringBuilder();
        sb.append("Module sync ").append(classpathKey).append(" finished. New: ");
        if (result.getNewJarsCount() > 0) {
            for (int i = 0; i < result.getNewJarsCount(); i++) {
                // The separator goes before every key except the first, so there is no trailing
                // comma.
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(result.getNewJars(i).getKey());
            }
            sb.append(".");
        } else {
            sb.append("None.");
        }
        sb.append(" Env-new: ");
        if (result.getServiceNewJarsCount() > 0) {
            for (int i = 0; i < result.getServiceNewJarsCount(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(result.getServiceNewJars(i).getKey());
            }
            sb.append(".");
        } else {
            sb.append("None.");
        }
        logger.info("{}", sb);
    }

    /**
     * Resolves each checksum of the classpath to its entity through the shared entities map, sorts
     * the entities by id, then splits them. Entities with an entry in jarsStats, looked up by
     * checksum hex, get their own line with checksum, type and stats; the rest are gathered into
     * one comma-separated Known modules line. For example, A with stats and B, C without print "A:
     * <hex>, <type>, (Stats: C: 10)" and then "Known modules: B, C".
     */
    protected void printClasspathData(
            final ClasspathData classpath,
            final Map<String, JarDataStats> jarsStats) {
        final ClasspathEntitiesMap entitiesMap = ClasspathsManager.getInstance().getEntitiesMap();
        final Collection<String> entityChecksums = classpath.getEntityChecksums();
        final List<ClasspathEntity> entities = Lists.newArrayList();
        for (final String checksum : entityChecksums) {
            entities.add(entitiesMap.getEntityByChecksum(checksum, true));
        }

        // Sorting by id makes the log order independent of the iteration order of the classpath's
        // checksum collection.
        Collections.sort(entities, new Comparator<ClasspathEntity>() {
            @Override
            public int compare(ClasspathEntity o1, ClasspathEntity o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });

        final StringBuilder knownModules = new StringBuilder();
        // The count covers entities both with and without stats.
        logger.info("Modules: ({})", entities.size());
        for (final ClasspathEntity entity : entities) {
            final JarDataStats stats = jarsStats.get(entity.getChecksumHex());
            // An entity without a stats entry is only named in the Known modules list and gets no
            // detail line.
            if (stats == null) {
                if (knownModules.length() != 0) {
                    knownModules.append(", ");
                }
                knownModules.append(entity.getId());
                continue;
            }

            final StringBuilder sb = new StringBuilder();
            sb.append(entity.getId());
            sb.append(": ");
            sb.append(entity.getChecksumHex());
            sb.append(", ");
            sb.append(entity.getType().toString());
            sb.append(", ");
            sb.append("(Stats: ");
            sb.append(stats);
            sb.append(")");
            logger.info(sb.toString());
        }

        logger.info("Known modules: {}", knownModules);
    }

    /**
     * Class counts reported when one jar finished building; the fields are final, so the values
     * never change after construction.
     */
    protected class JarDataStats {
        private final int classesCount;
        private final int visitedClassesCount;
        private final int succeedClassesCount;

        public JarDataStats(int classesCount, int visitedClassesCount, int succeedClassesCount) {
            this.classesCount = classesCount;
            this.visitedClassesCount = visitedClassesCount;
            this.succeedClassesCount = succeedClassesCount;
        }

        /**
         * Always prints the total, and adds the visited and succeeded counts only when they differ
         * from it. For example, 10 classes, 8 visited and 10 succeeded give "C: 10, V: 8"; all
         * three equal give just "C: 10".
         */
        @Override
        public String toString() {
            String visitedStr = "";
            if (classesCount != visitedClassesCount) {
                visitedStr = "V: " + visitedClassesCount;
            }
            String succeedStr = "";
            if (classesCount != succeedClassesCount) {
                succeedStr = "S: " + succeedClassesCount;
            }

            String result = "C: " + classesCount;
            if (!visitedStr.isEmpty()) {
                result += ", " + visitedStr;
            }
            if (!succeedStr.isEmpty()) {
                result += ", " + succeedStr;
            }

            return result;
        }
    }

    /**
     * The events from here on have empty bodies, and a subclass overrides only the ones it
     * reports.
     */
    @Override
    public void updateClasspathStarted() {
    }

    @Override
    public void updateClasspathBackendRequest(UpdateClasspathRequest request) {
    }

    @Override
    public void updateClasspathBackendResult(UpdateClasspathResponse ucpResponse) {
    }

    @Override
    public void invalidatingMissingClasspathFile(String checksumHex, String jarId) {
    }

    @Override
    public void classpathBuildingStarted(List<JarDataCollector> jarCollectors, Collection<JarCollectorData> jarDatas) {
    }

    @Override
    public void classpathBuildingJarStarted(JarCollectorData jarData, List<JarDataCollector> collectorsInUse, int visitedJarsCount, int totalJarsCount) {
    }

    @Override
    public void classpathBuildingJarSkipped(JarCollectorData jarData) {
    }

    @Override
    public void classpathBuildingJarFinished(JarCollectorData jarData, int totalClassesCount, int visitedClassesCount, int succeedClassesCount) {
    }

    @Override
    public void classpathBuildingFinished(ClasspathData classpathData) {
    }

    @Override
    public void existingClasspathUpdated(ClasspathData classpathData, boolean changed) {
    }

    @Override
    public void updateClasspathFinished(ClasspathData classpathData) {
    }

    @Override
    public void uploadStarted(Map<String, RemotePersistenceEntity> entities) {
    }

    @Override
    public void urlsRetrieved(Map<String, RemotePersistenceEntity> entities) {
    }

    @Override
    public void uploadFile(RemotePersistenceEntity entity) {
    }

    @Override
    public void uploadFinished(Map<String, RemotePersistenceEntity> entities) {
    }

    /**
     * Joins the ids of the new entities with commas into a single log line; an empty list logs the
     * label with nothing after it.
     */
    @Override
    public void classpathBuildingNewEntities(final List<MutableClasspathEntity> newEntities) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(final MutableClasspathEntity entity : newEntities) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }

            sb.append(entity.getId());
        }

        logger.info("Saved new modules: {}", sb);
    }
}
