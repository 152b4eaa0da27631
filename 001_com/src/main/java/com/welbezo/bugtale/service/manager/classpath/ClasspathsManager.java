/*
 * Keeps process-wide records of classpaths: which classpath ids exist on disk, a small in-memory
 * cache of loaded ClasspathData, and the folders that hold classpath and jar-entity files.
 * getInstance builds the singleton lazily and wipes both folders first when checksum validation
 * fails. reset wipes them every time and swaps in a fresh instance. updateClasspath takes a batch
 * of per-service requests and asks the backend through UpdateClasspathRequest, with a response
 * cache keyed by service id and checksum. It then reuses a valid existing classpath or builds a
 * new one, records it in the caches, and returns the backend's answer.
 */
package com.welbezo.bugtale.service.manager.classpath;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.classpath.building.ClasspathBuilder;
import com.welbezo.bugtale.service.manager.classpath.building.JarsUploader;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathRequest;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathResponse;
import com.welbezo.bugtale.service.manager.classpath.building.UpdateClasspathResponseCache;
import com.welbezo.bugtale.service.manager.classpath.building.log.BaseClasspathBuildingStory;
import com.welbezo.bugtale.service.manager.classpath.building.log.ClasspathBuildingStory;
import com.welbezo.bugtale.service.manager.log.LogManager;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.TandemProto;
import com.welbezo.common.util.filesystem.FileUtil;
import com.welbezo.common.util.timing.TimingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathsManager {
    protected static final Logger logger = LoggerFactory.getLogger(ClasspathsManager.class);

    private static final char CLASSPATH_ID_PREFIX = "C".charAt(0);
    /**
     * Only .proto.data files whose modification time falls within this many days count as
     * available when the instance scans the folder.
     */
    private static final int CLASSPATH_AVAILABILTY_DAYS = 14;
    private static final int MAX_CLASSPATH_DATAS = 4;
    private static final int MAX_FAILED_CP_REPORTED_CACHE_SIZE = 1000;

    /**
     * These fields are volatile so the double-checked locking in getInstance and the reset flag
     * are seen across threads without holding the lock.
     */
    private static volatile ClasspathsManager instance = null;
    private static volatile File classpathFolder = null;
    private static volatile File classpathEntityFolder = null;
    private static volatile boolean duringReset = false;

    /**
     * The library's default weigher gives each entry weight 1, so at most four ClasspathData stay
     * in memory and the least recently used one is evicted.
     */
    private final Map<String, ClasspathData> classpathDatas = new ConcurrentLinkedHashMap.Builder<String, ClasspathData>()
            .maximumWeightedCapacity(MAX_CLASSPATH_DATAS).build();
    /**
     * This is filled once per instance by scanning the classpath folder, before the constructor
     * body runs. It is used as a concurrent set, with each key mapped to itself.
     */
    private final Map<String, String> availableClasspaths = collectAvailableClasspaths();
    /**
     * Capped at 1000 keys, so a failing key that has been evicted is treated as new and reported
     * to the backend again.
     */
    private final Map<String, String> failedCPReportedToBackend = new ConcurrentLinkedHashMap.Builder<String, String>()
            .maximumWeightedCapacity(MAX_FAILED_CP_REPORTED_CACHE_SIZE).build();
    private final ClasspathEntitiesMap entitiesMap = ClasspathEntitiesMap.create();
    private final UpdateClasspathResponseCache responseCache = UpdateClasspathResponseCache.create();

    public static ClasspathsManager getInstance() {
        // Callers spin here, polling every 500 ms, for as long as reset holds the flag.
        while (duringReset) {
            logger.info("Cannot get classpaths and entities manager - reset is in progress");
            TimingUtil.safeSleep(500);
        }
        // Double-checked locking: the second null test under the class lock stops two threads from
        // both calling create.
        if (instance == null) {
            synchronized (ClasspathsManager.class) {
                if (instance == null) {
                    instance = create();
                }
            }
        }
        return instance;
    }

    public static void reset() {
        logger.info("Resetting classpaths and entities");
        duringReset = true;
        // New getInstance callers wait while the flag is set; this pause comes before the folders
        // are cleared.
        TimingUtil.safeSleep(1000);
        removeClasspathsAndEntitiesFromDisk();
        // Assigned directly rather than through create, so no checksum check runs. The new
        // instance scans the folder that was just cleaned.
        instance = new ClasspathsManager();
        duringReset = false;
        logger.info("Finish classpaths and entities reset");
    }

    private static ClasspathsManager create() {
        // If stored checksums fail validation, both folders are emptied before the instance scans
        // them, so no stale classpath ids are collected.
        if (!ZeusManager.getInstance().validateChecksumsIntegrity()) {
            removeClasspathsAndEntitiesFromDisk();
        }

        return new ClasspathsManager();
    }

    public static File getClasspathFolder() {
        // The resolved folder is written back to the static field, so later calls return it
        // directly while it is still a directory.
        return classpathFolder =
                internalGetFolder(classpathFolder, ServiceWorkFolders.CLASSPATHS);
    }

    public static void setClasspathFolder(File classpathFolder) {
        ClasspathsManager.classpathFolder = classpathFolder;
    }

    public static File getEntitiesFolder() {
        return classpathEntityFolder =
                internalGetFolder(classpathEntityFolder, ServiceWorkFolders.JAR_ENTITIES);
    }

    public static void setEntitiesFolder(File classpathEntityFolder) {
        ClasspathsManager.classpathEntityFolder = classpathEntityFolder;
    }

    private static File internalGetFolder(File curFolder, String path) {
        // A cached folder is reused only while it is still an existing directory. Otherwise the
        // configured work-folder path is resolved again through FileUtil.getOrCreateFolder.
        if (curFolder != null && curFolder.isDirectory()) {
            return curFolder;
        } else {
            return FileUtil.getOrCreateFolder(path);
        }
    }

    private static void removeClasspathsAndEntitiesFromDisk() {
        File classpathDirectory = ClasspathsManager.getClasspathFolder();
        File jarEntitiesDirectory = ClasspathsManager.getEntitiesFolder();
        try {
            logger.info("About to remove all classpaths and jars: " +
                    "(cp: {}) (jars: {}) - {} {}",
                    FileUtil.countFilesSafe(classpathDirectory),
                    FileUtil.countFilesSafe(jarEntitiesDirectory),
                    classpathDirectory, jarEntitiesDirectory);
            // cleanDirectory deletes the contents but keeps the directory. If the first call
            // throws, the entities folder is left untouched, and the catch below only logs.
            FileUtils.cleanDirectory(classpathDirectory);
            FileUtils.cleanDirectory(jarEntitiesDirectory);
            logger.info("Classpaths and jars removed: " +
                    "(cp: {}) (jars: {})",
                    FileUtil.countFilesSafe(classpathDirectory),
                    FileUtil.countFilesSafe(jarEntitiesDirectory));
        } catch (Exception e) {
            logger.error("Error removing all classpaths and jars: {} {}",
                    classpathDirectory, jarEntitiesDirectory, e);
        }
    }

    private ClasspathsManager() {
        JarsUploader.initialize();
    }

    public Set<String> getAvailableClasspathIds() {
        // Returns a copy, so callers can iterate it or change it without affecting the live map.
        return Sets.newHashSet(availableClasspaths.keySet());
    }

    public ClasspathEntitiesMap getEntitiesMap() {
        return entitiesMap;
    }

    private Map<String, String> collectAvailableClasspaths() {
        Map<String, String> result = new ConcurrentHashMap<String, String>();
        File folder = ClasspathsManager.getClasspathFolder();
        // A missing or unlistable folder yields an empty map rather than an error.
        if (!folder.exists()) {
            return result;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return result; // List file failed
        }
        for (File file : files) {
            String fileName = file.getName();
            // A file counts only if it is readable, ends with .proto.data and was modified within
            // 14 days. For example, "C42.proto.data" touched yesterday yields id "C42".
            if (file.canRead()
                    && fileName.endsWith(".proto.data")
                    && FileUtil.modifiedRecently(
                    file, CLASSPATH_AVAILABILTY_DAYS, TimeUnit.DAYS)) {
                String classpathId = fileName.substring(0,
                        fileName.length() - ".proto.data".length());
                // Stripped names that are not ids, such as "backup" from "backup.proto.data", are
                // skipped.
                if (isClasspathId(classpathId)) {
                    result.put(classpathId, classpathId);
                }
            }
        }
        return result;
    }

    public boolean isClasspathId(String candidate) {
        if (Strings.isNullOrEmpty(candidate)) {
            return false;
        }
        // The id must start with 'C', and every later character must be a digit. So "C123" passes
        // and "C12a" fails, and the loop never runs for "C" alone, which passes.
        if (candidate.charAt(0) != CLASSPATH_ID_PREFIX) {
            return false;
        }
        for (int i = 1; i < candidate.length(); i++) {
            if (!Character.isDigit(candidate.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public ClasspathData getClasspathData(
            String classpathKey, boolean tryLoadClasspath, boolean cache) {
        // The in-memory cache is checked first. A hit returns without touching the disk or the
        // availability map.
        ClasspathData result = classpathDatas.get(classpathKey);
        if (result != null) {
            return result;
        }
        // On a cache miss with loading disabled, the method returns null without reading the disk.
        if (!tryLoadClasspath) {
            return null;
        }

        try {
            result = loadClasspath(classpathKey, cache);
            return result;
        } catch (IOException ioe) {
            logger.error("Error loading module group {} data from disk.", classpathKey, ioe);
            return null;
        }
    }

    private ClasspathData loadClasspath(String classpathId, boolean cache) throws IOException {
        ClasspathData data = ClasspathData.loadExistingClasspath(classpathId);
        if (data == null) {
            return null;
        }
        // Disk-loaded data is cached only when asked, since a cache put can evict one of the four
        // held entries.
        if (cache) {
            classpathDatas.put(classpathId, data);
        }
        // The id is recorded as available even when the data is not cached, so
        // getAvailableClasspathIds reflects anything successfully loaded.
        availableClasspaths.put(classpathId, classpathId);
        return data;
    }

    public Set<String> getLoadedClasspathJarIds() {
        Set<String> result = Sets.newHashSet();
        // Only cached classpaths contribute, so ids from evicted or uncached data are absent.
        for (ClasspathData classpathData : classpathDatas.values()) {
            result.addAll(classpathData.getJarIds());
        }
        return result;
    }

    public Set<String> getLoadedClasspathFiles() {
        Set<String> result = Sets.newHashSet();
        for (ClasspathData classpathData : classpathDatas.values()) {
            result.add(classpathData.getFilePath());
        }
        return result;
    }

    public void loadClasspathDatas(AgentProto.PClasspathsOnline datas) throws IOException {
        // Each key is loaded and cached in order. An IOException stops the loop and leaves the
        // remaining keys unloaded, and with more than four keys only the last four loaded stay
        // cached.
        for (String classpathId : datas.getClasspathKeysList()) {
            loadClasspath(classpathId, true);
        }
    }

    public Collection<AgentProto.PInternalUpdateClasspathResult> updateClasspath(TandemProto.PUpdateClasspathRequest request) {
        try {
            // The push is paired with the pop in finally, so the throttling entry is removed even
            // when a request throws.
            ThrottlingManager.getInstance().push("ClasspathsManager.updateClasspath");
            Collection<AgentProto.PInternalUpdateClasspathResult> results =
                    Lists.newArrayListWithCapacity(request.getRequestsCount());
            for (AgentProto.PSlimInternalUpdateClasspathRequest internalRequest : request.getRequestsList()) {
                AgentProto.PInternalUpdateClasspathResult result = internalUpdateClasspath(internalRequest);
                // Requests that yield null, such as an unknown service or a failed build, are
                // dropped, so the result can be shorter than the request list.
                if (result != null) {
                    results.add(result);
                }
            }
            return results;
        } finally {
            ThrottlingManager.getInstance().pop();
        }
    }

    private AgentProto.PInternalUpdateClasspathResult internalUpdateClasspath(
            final AgentProto.PSlimInternalUpdateClasspathRequest internalRequest) {
        final String serviceId = internalRequest.getServiceId();

        // The work runs inside ServiceManager.withFace. A known service id goes to invoke with its
        // face, and an unknown one goes to faceNotFound, which logs and returns null.
        AgentProto.PInternalUpdateClasspathResult result =
                ServiceManager.getInstance().withFace(serviceId,
                        new ServiceManager.FaceInvoker<AgentProto.PInternalUpdateClasspathResult>() {
                            @Override
                            public AgentProto.PInternalUpdateClasspathResult invoke(ServiceFace serviceFace) {
                                return internalUpdateClasspath(serviceFace, internalRequest);
                            }

                            @Override
                            public AgentProto.PInternalUpdateClasspathResult faceNotFound() {
                                logger.error("Unsupported service id {} for module sync, aborting!",
                                        serviceId);
                                return null;
                            }
                        });

        return result;
    }

    protected AgentProto.PInternalUpdateClasspathResult internalUpdateClasspath(
            ServiceFace serviceFace, AgentProto.PSlimInternalUpdateClasspathRequest internalRequest) {
        ClasspathBuildingStory log = BaseClasspathBuildingStory.create();
        log.updateClasspathStarted();

        UpdateClasspathRequest ucpRequest = UpdateClasspathRequest.create(serviceFace, internalRequest);
        // A null from UpdateClasspathRequest.create ends processing without any backend call.
        if (ucpRequest == null) {
            return null;
        }
        log.updateClasspathBackendRequest(ucpRequest);
        // The response cache is passed in so perform can consult answers stored by earlier
        // finalizeUpdateClasspath calls for the same service and checksum.
        ServiceProto.PUpdateClasspathResult internalBackendResponse = ucpRequest.perform(responseCache);
        if (internalBackendResponse == null) {
            log.badUpdateClasspathResult(ucpRequest);
            return null;
        }
        // Entity jar ids are filled from the backend result before the response object is created
        // from them.
        UpdateClasspathResponse.fillEntityJarIds(ucpRequest.getEntities(), internalBackendResponse);
        UpdateClasspathResponse ucpResponse = UpdateClasspathResponse.create(ucpRequest, internalBackendResponse);
        log.updateClasspathBackendResult(ucpResponse);

        ClasspathData classpathData = null;
        // A classpath is built anew when the backend asks for it, when no existing data is found,
        // or when the existing data fails validateEntities. Otherwise the existing data is reused.
        if (ucpResponse.isNewUpdateClasspathNeeded()) {
            classpathData = buildNewClasspath(ucpResponse, log);
        } else {
            String classpathKey = ucpResponse.classpathKey();
            ClasspathData classpathDataExisting = tryGetExistingClasspath(classpathKey);
            classpathData = (classpathDataExisting == null) ? null : classpathDataExisting;
            if (classpathData == null) {
                classpathData = buildNewClasspath(ucpResponse, log);
            } else {
                if (!classpathData.validateEntities()) {
                    classpathData = buildNewClasspath(ucpResponse, log);
                }
            }
        }
        // Any failed build path ends here, before the caches or the response cache are changed.
        if (classpathData == null) {
            logger.error("Error building module group, aborted!");
            return null;
        }
        // This runs only after valid data exists, so the caches never hold a null classpath.
        finalizeUpdateClasspath(classpathData, ucpResponse);
        log.updateClasspathFinished(classpathData);

        return ucpResponse.toInternalResponse();
    }

    private ClasspathData tryGetExistingClasspath(String classpathKey) {
        // This looks only at the in-memory cache; disk loading is handled below.
        ClasspathData cachedClasspathData = getClasspathData(classpathKey, false, false);
        if (cachedClasspathData != null) {
            return cachedClasspathData;
        }
        try {
            // Data loaded from disk here is neither cached nor marked available;
            // finalizeUpdateClasspath does both if the update succeeds.
            return ClasspathData.loadExistingClasspath(classpathKey);
        } catch (IOException e) {
            logger.error("Error loading existing module group {} data.", classpathKey, e);
            return null;
        }
    }

    private ClasspathData buildNewClasspath(
            UpdateClasspathResponse ucpResponse, ClasspathBuildingStory log) {
        String classpathKey = ucpResponse.classpathKey();
        try {
            ClasspathData classpathData = ClasspathBuilder.build(ucpResponse, log);
            if (classpathData == null) {
                logger.error("No module group data built for {}.", classpathKey);
                return null;
            }
            return classpathData;
        } catch (Exception e) {
            String errorMsg = "Error building module group data for " + classpathKey;
            // Report each failing classpath to the backend only once
            if (failedCPReportedToBackend.put(classpathKey, classpathKey) != null) {
                logger.error(errorMsg, e);
            } else {
                LogManager.getBackendLogger().log(errorMsg, 4,
                        logger, "Failed CP", e);
            }
            return null;
        }
    }

    private void finalizeUpdateClasspath(ClasspathData classpathData, UpdateClasspathResponse ucpResponse) {
        String classpathKey = ucpResponse.classpathKey();
        // Putting into the bounded cache can evict the least recently used of the other held
        // classpaths.
        classpathDatas.put(classpathKey, classpathData);
        availableClasspaths.put(classpathKey, classpathKey);

        String serviceId = ucpResponse.getServiceFace().getServiceId();
        String classpathChecksum = ucpResponse.getClasspathChecksum();
        ServiceProto.PUpdateClasspathResult internalResponse = ucpResponse.getInternalBackendResponse();

        // The raw backend result is stored under the service id and classpath checksum, so a later
        // request with the same pair can be answered from the response cache.
        responseCache.put(serviceId, classpathChecksum, internalResponse);
    }
}
