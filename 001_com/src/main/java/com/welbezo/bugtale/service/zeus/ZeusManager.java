/*
 * Keeps a process-wide local class storage under one home directory, with six subdirectories, each
 * opened by its own store object. The single instance is built under the class lock. It creates
 * the stores, installs a ringer built over the anchors, then reconciles stored agents against the
 * known-agent list. If that throws, it clears the SQLite native-library system properties and
 * retries once. Most public methods look up a ZeusAgent by pid and delegate to it or to one store.
 * addClasses stores class bytes and attaches them to an agent, and prepareUCP first settles
 * pending work before reading barrier, rings and entities.
 */
package com.welbezo.bugtale.service.zeus;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.providers.zeus.ZeusResourceManager;
import com.welbezo.bugtale.service.providers.zeus.resource.ZeusFileClassResource;
import com.welbezo.bugtale.service.providers.zeus.resource.ZeusHybridClassResource;
import com.welbezo.bugtale.service.zeus.agent.ZeusAgent;
import com.welbezo.bugtale.service.zeus.agent.ZeusAgentsManager;
import com.welbezo.bugtale.service.zeus.anchor.ZeusAnchors;
import com.welbezo.bugtale.service.zeus.anchor.ZeusPhysicalAnchors;
import com.welbezo.bugtale.service.zeus.checksum.ZeusChecksumer;
import com.welbezo.bugtale.service.zeus.checksum.ZeusChecksums;
import com.welbezo.bugtale.service.zeus.checksum.ZeusChecksumsValidator;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClass;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClassSources;
import com.welbezo.bugtale.service.zeus.ring.ZeusRinger;
import com.welbezo.bugtale.service.zeus.ring.ZeusRingerProvider;
import com.welbezo.bugtale.service.zeus.ring.ZeusSimpleRinger;
import com.welbezo.bugtale.service.zeus.sources.ZeusSources;
import com.welbezo.bugtale.service.zeus.sources.ZeusSourcesManager;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteResultSet;
import com.welbezo.bugtale.service.zeus.symbols.ZeusSymbols;
import com.welbezo.bugtale.service.zeus.symbols.ZeusSymbolsProcessor;
import com.welbezo.bugtale.service.zeus.ucp.ZeusUCPData;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.TandemProto;
import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.util.filesystem.FileUtil;
import com.welbezo.common.util.string.SimpleStringConverter;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TLongSet;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusManager {

    private static final Logger logger = LoggerFactory.getLogger(ZeusManager.class);

    /**
     * System properties read by prepareNativeLibraryFallback; when initialization fails they are
     * cleared so the single retry runs without these overrides.
     */
    private static final String SQLITE_LIB_PATH_PROPERTY = "org.sqlite.lib.path";
    private static final String SQLITE_LIB_NAME_PROPERTY = "org.sqlite.lib.name";

    /**
     * Assigned only after initialize has returned, so a thread passing the unlocked null check in
     * getInstance never sees a half-built manager.
     */
    private static volatile ZeusManager instance;
    /**
     * Static home directory, filled lazily with ServiceWorkFolders.ZEUS; the constructor captures
     * it, so a value set through setZeusHome only applies to an instance created afterwards.
     */
    private static volatile File zuesHome;

    /**
     * Fixed at construction; each directory below is a child of zeusHome and is handed to exactly
     * one store in internalInitialize.
     */
    private final File zeusHome;
    private final File agentsDir;
    private final File anchorDir;
    private final File physicalAnchorDir;
    private final File symbolsDir;
    private final File sourcesDir;
    private final File checksumsDir;

    /**
     * Assigned in internalInitialize, and again on the fallback retry; initialize only logs a
     * failure, so the instance is published whether or not these were all set.
     */
    private ZeusAnchors anchors;
    private ZeusPhysicalAnchors phyAnchors;
    private ZeusSymbols symbols;
    private ZeusAgentsManager agents;
    private ZeusSourcesManager sources;
    private ZeusChecksums checksums;

    /**
     * Holds the class lock for the whole call, so it cannot interleave with the lazy creation in
     * getInstance. An existing instance only gets updateInitData with initialized=true, which
     * prunes agents missing from the new list; otherwise the instance is built with this data.
     */
    public static void initInstance(TandemProto.PZeusInitialization initData) {
        synchronized (ZeusManager.class) {
            if (instance != null) {
                getInstance().updateInitData(initData,true);
            } else {
                initInstanceLockAcquired(initData);
            }
        }
    }

    /**
     * Double-checked creation; when this runs before initInstance, the instance is built with null
     * init data, so the startup agent scan receives null known pids and a null backup collector
     * id.
     */
    public static ZeusManager getInstance() {
        if (instance == null) {
            synchronized (ZeusManager.class) {
                if (instance == null) {
                    initInstanceLockAcquired(null);
                }
            }
        }

        return instance;
    }

    /**
     * Caller must hold the ZeusManager.class lock; the instance field is written last so it is
     * never visible before initialize completes.
     */
    private static void initInstanceLockAcquired(TandemProto.PZeusInitialization initData) {
        ZeusManager mainInstance = new ZeusManager(getZeusHome());
        mainInstance.initialize(initData);
        instance = mainInstance;
    }

    /**
     * Read and filled without the class lock.
     */
    public static File getZeusHome() {
        if (zuesHome == null) {
            zuesHome = new File(ServiceWorkFolders.ZEUS);
        }

        return zuesHome;
    }

    public static void setZeusHome(File zuesHome) {
        ZeusManager.zuesHome = zuesHome;
    }

    /**
     * Gates the verbose info logs in this class; either the memory-usage or the Zeus verbose flag
     * turns them on.
     */
    public static boolean shouldLog() {
        return ServiceConfigHelper.isVerboseMemoryUsage() || ServiceConfigHelper.isVerboseZeus();
    }

    /**
     * Only builds paths and creates the six directories; the boolean results of mkdirs are not
     * checked.
     */
    private ZeusManager(File zeusHome) {
        this.zeusHome = zeusHome;
        this.agentsDir = new File(zeusHome, "agents");
        this.anchorDir = new File(zeusHome, "anchor");
        this.physicalAnchorDir = new File(zeusHome, "phy-anchor");
        this.symbolsDir = new File(zeusHome, "syms");
        this.sourcesDir = new File(zeusHome, "sources");
        this.checksumsDir = new File(zeusHome, "checksums");
        this.agentsDir.mkdirs();
        this.anchorDir.mkdirs();
        this.physicalAnchorDir.mkdirs();
        this.symbolsDir.mkdirs();
        this.sourcesDir.mkdirs();
        this.checksumsDir.mkdirs();
    }

    /**
     * Starts the first attempt with fallback allowed; the outcome is only logged, never thrown.
     */
    private void initialize(TandemProto.PZeusInitialization initData) {
        logger.info("Local class storage initializing ({})...", this.zeusHome);
        if (internalInitialize(initData, true)) {
            logger.info("Local class storage initialized successfully.");
        } else {
            logger.error("Local class storage initialization failed.");
        }
    }

    /**
     * Recursion depth is at most two: the retry passes allowFallback=false, so a second failure
     * returns false. Example: attempt one throws with the SQLite properties set, they are cleared,
     * attempt two runs; if it throws too, the result is false. Catching Throwable also covers
     * errors such as a native library that fails to link.
     */
    private boolean internalInitialize(TandemProto.PZeusInitialization initData, boolean allowFallback) {
        try {
            // anchors is created before the ringer because ZeusSimpleRinger wraps it.
            this.anchors = new ZeusAnchors(this.anchorDir);
            this.phyAnchors = new ZeusPhysicalAnchors(this.physicalAnchorDir);
            this.agents = new ZeusAgentsManager(this.agentsDir);
            this.symbols = new ZeusSymbols(this.symbolsDir);
            this.sources = new ZeusSourcesManager(this.sourcesDir);
            this.checksums = new ZeusChecksums(this.checksumsDir);
            // The ringer is shared through a global provider and is replaced on every attempt.
            ZeusRingerProvider.INSTANCE.setRinger(new ZeusSimpleRinger(this.anchors));
            // Runs last because the startup scan needs the anchors and sources stores just opened.
            this.updateInitData(initData, false);
            return true;
        } catch (Throwable e) {
            logger.error("Error initializing local class storage (fallback allowed: {}).", allowFallback, e);
            if (!allowFallback) {
                return false;
            }

            if (!prepareNativeLibraryFallback(e)) {
                return false;
            }

            return this.internalInitialize(initData, false);
        }
    }

    /**
     * Returns true only when there was something to change and the SQLite state was reset. With
     * both properties already empty, a retry would repeat the same setup, so it gives up.
     */
    private boolean prepareNativeLibraryFallback(Throwable e) {
        final String sqliteNativeLibraryPath = System.getProperty(SQLITE_LIB_PATH_PROPERTY);
        final String sqliteNativeLibraryName = System.getProperty(SQLITE_LIB_NAME_PROPERTY);
        // If only one of the two properties is set, the fallback still proceeds and both are
        // cleared.
        if (Strings.isNullOrEmpty(sqliteNativeLibraryPath) && Strings.isNullOrEmpty(sqliteNativeLibraryName)) {
            logger.error("No local class storage fallback to attempt; properties are already empty.");
            return false;
        }

        // The reset must succeed before the properties are cleared; otherwise they stay as they
        // were and no retry happens.
        if (!ZeuSqlite.reset()) {
            logger.error("Error resetting internal SQLite state; aborting local class storage fallback.");
            return false;
        }

        logger.error("Local class storage initialization failed ({}; {}); preparing fallback.", sqliteNativeLibraryPath, sqliteNativeLibraryName, e);
        System.clearProperty(SQLITE_LIB_PATH_PROPERTY);
        System.clearProperty(SQLITE_LIB_NAME_PROPERTY);
        return true;
    }

    /**
     * Converts init data into a pid-to-collector map; a pid listed twice keeps its last collector
     * id. initialized=true means the instance already exists, so agents not in the map are
     * removed. False is the startup path, which scans old agents on disk using anchors and
     * sources.
     */
    private void updateInitData(TandemProto.PZeusInitialization initData, boolean initialized) {

        final TLongObjectMap<String> knownPids;
        final String backupCollectorId;
        // Null init data passes null map and null backup id to both agent paths.
        if (initData == null) {
            knownPids = null;
            backupCollectorId = null;
        } else {
            knownPids = new TLongObjectHashMap<>();

            for (TandemProto.PZeusInitializationData knownAgent : initData.getKnownAgentsList()) {
                knownPids.put(knownAgent.getPid(), knownAgent.getCollectorId());
            }

            // Proto optional field: an absent backup collector id becomes null instead of the
            // field default.
            backupCollectorId = initData.hasBackupCollectorId() ? initData.getBackupCollectorId() : null;
        }

        if (initialized) {
            this.agents.removeUnknownAgents(knownPids);
        } else {
            this.agents.scanForOldAgents(this.anchors, this.sources, knownPids, backupCollectorId);
        }
    }

    public boolean validateChecksumsIntegrity() {
        return ZeusChecksumsValidator.validateChecksumsIntegrity(this.zeusHome, this.anchors, this.checksums);
    }

    public void shutdown() {
    }

    /**
     * Delegated to the agents manager.
     */
    public void periodicClean() {
        this.agents.periodicClean();
    }

    /**
     * Creates a fresh resource manager over the shared physical anchors on each call; nothing is
     * cached here.
     */
    public ZeusResourceManager getResourceManager() {
        return new ZeusResourceManager(this.phyAnchors);
    }

    /**
     * Each processor wraps the shared symbols store and the service's current default string
     * converter.
     */
    public ZeusSymbolsProcessor createSymbolsProcessor() {
        SimpleStringConverter stringConverter = ServiceManager.getInstance().getDefaultConverter();
        return new ZeusSymbolsProcessor(this.symbols, stringConverter);
    }

    public TLongObjectMap<String> convert(TLongSet values) {
        return this.symbols.convert(values);
    }

    /**
     * The sources store for the agent's collector is looked up at registration and handed to the
     * agents manager with the anchors.
     */
    public boolean addAgent(AgentPid agentPid, String collectorId) {
        return this.agents.addAgent(agentPid, collectorId, this.anchors, this.sources.get(collectorId));
    }

    public boolean removeAgent(AgentPid agentPid) {
        return this.agents.removeAgent(agentPid);
    }

    public boolean agentExists(AgentPid agentPid) {
        return this.agents.agentExists(agentPid);
    }

    public Set<AgentPid> getAgentsPids() {
        return this.agents.getAgentsPids();
    }

    public boolean reviveAgentCache(AgentPid agentPid) {
        return this.agents.reviveAgentCache(agentPid);
    }

    public boolean closeAgentCache(AgentPid agentPid) {
        return this.agents.closeAgentCache(agentPid);
    }

    /**
     * Returns true only when the anchors report a newly seen class, which also triggers a clean;
     * false covers both store errors and a batch with nothing new. The bytes are stored before the
     * agent is checked, so bytes for an unknown agent are still written.
     */
    public boolean addClasses(AgentPid agentPid, AgentProto.PLoadedClasses loadedClasses) {
        if (shouldLog()) {
            logger.info("New classes batch: {} (agent: {}).", loadedClasses.getBatchPath(), agentPid);
        }

        ZeusResourceManager manager = this.getResourceManager();
        StringBuilder batchInfo = new StringBuilder();
        List<ZeusClass> classes = manager.storeClassesBytes(loadedClasses, batchInfo);
        // Printed before the null check, so details of a failed batch are still logged.
        printBatchDetails(batchInfo);
        if (classes == null) {
            logger.error("Error storing classes from {} in local class storage.", loadedClasses.getBatchPath());
            return false;
        }

        ZeusAgent agent = this.agents.get(agentPid);
        if (agent == null) {
            logger.error("Unable to insert agent classes into local class storage (agent not found: {}).", agentPid);
            return false;
        }

        // Source locations are attached before the anchors are added to the agent.
        agent.putSourceLocations(classes);

        if (shouldLog()) {
            logger.info("Adding {} anchors to {}", classes.size(), agentPid);
        }

        // Classes the agent could not take are passed to seenNewClass together with the full
        // batch.
        Set<ZeusClass> failedClasses = agent.putAll(classes);
        if (this.anchors.seenNewClass(classes, failedClasses)) {
            // Runs only when a new class was seen in this batch.
            ZeusCleaner.clean(this.anchors, this.phyAnchors, this.checksums, this.agents);
            return true;
        }

        return false;
    }

    /**
     * Returns null on any store error and ZeusUCPData.EMPTY when no rings exist. Pending physical
     * anchors and this collector's agents are settled first, so the barrier and rings read next
     * include them. Entities are then read for those rings up to the barrier.
     */
    public ZeusUCPData prepareUCP(String collectorId) {
        if (!this.handlePendings(collectorId)) {
            return null;
        }

        Long barrier = this.anchors.getBarrier();
        if (barrier == null) {
            logger.error("Unable to get barrier from local class storage.");
            return null;
        }

        TLongSet rings = this.anchors.getRings();
        if (rings == null || rings.isEmpty()) {
            return ZeusUCPData.EMPTY;
        }

        TLongObjectMap<String> entities = this.anchors.getEntities(rings, barrier);
        if (entities == null) {
            logger.error("Unable to get entities rings {} and barrier {} from local class storage.", rings, barrier);
            return null;
        }

        if (shouldLog()) {
            logger.info("Checksumer stats: {}", ZeusChecksumer.getStats());
        }

        return ZeusUCPData.of(barrier, entities);
    }

    /**
     * Only a failure in the physical anchors aborts; an agent that fails its pending work is
     * logged and skipped. Agents of other collectors are left untouched. Dead agents are removed
     * only after every matching agent was processed.
     */
    private boolean handlePendings(String collectorId) {
        if (!this.phyAnchors.processPendings()) {
            return false;
        }

        for (ZeusAgent agent : this.agents.getAgents()) {
            if (agent != null && agent.getCollectorId().equals(collectorId)) {
                if (shouldLog()) {
                    logger.info("Prepare agent {} data for UCP", agent.getPid());
                }

                if (!agent.handlePendings()) {
                    logger.warn("Unable to handle pending classes for agent: {}", agent);
                }
            }
        }

        this.agents.removeDeadAgents();
        return true;
    }

    /**
     * Delegated to the anchors store.
     */
    public void resetSeenNewClass() {
        this.anchors.resetSeenNewClass();
    }

    /**
     * A missing agent drops the locations and is logged only when verbose logging is on.
     */
    public void addClassesLocations(AgentPid agentPid, List<AgentProto.PClassLocation> classes) {
        ZeusAgent agent = this.agents.get(agentPid);
        if (agent == null) {
            if (shouldLog()) {
                logger.error("Unable to ACLOC (agent not found: {}).", agentPid);
            }

            return;
        }

        agent.putClassLocations(classes);
    }

    /**
     * Locations are added to the sources store of the agent's own collector, and the id returned
     * is stored on the agent. A null id leaves the agent's current id unchanged.
     */
    public void setSourceLocations(AgentPid agentPid, Set<String> locations) {
        ZeusAgent agent = this.agents.get(agentPid);
        if (agent == null) {
            logger.warn("Unable to update agent source-code locations in local class storage (agent not found: {}).", agentPid);
            return;
        }

        Long locationId = this.sources.get(agent.getCollectorId()).addLocations(locations, true);
        if (locationId == null) {
            logger.error("Unable to update agent source-code locations in local class storage (location ID not found).");
            return;
        }

        agent.setSourceLocationId(locationId);
    }

    /**
     * Looks up the ring by checksum hash directly in the anchors, with no agent involved.
     */
    public Long getRingId(long checksumHash) {
        return this.anchors.getRingId(checksumHash);
    }

    /**
     * Resolves through the agent's own mapping of loader index and class hash; silent only
     * suppresses the missing-agent log, the result is null either way.
     */
    public Long getRingId(AgentPid agentPid, long loaderIndex, long classHash, boolean silent) {
        ZeusAgent agent = this.agents.get(agentPid);
        if (agent == null) {
            if (!silent) {
                logger.error("Unable to get ring ID from local class storage (agent not found: {}).", agentPid);
            }

            return null;
        }

        return agent.getRingId(loaderIndex, classHash);
    }

    /**
     * Two lookups: the agent maps loader index and class hash to a checksum hash, then the
     * checksums store maps that hash to its demolished string; null at either step yields null.
     */
    public String getDemolishedChecksum(AgentPid agentPid, long loaderIndex, long classHash) {
        ZeusAgent agent = this.agents.get(agentPid);
        if (agent == null) {
            return null;
        }

        Long checksumHash = agent.getChecksumHash(loaderIndex, classHash);
        if (checksumHash == null) {
            return null;
        }

        return this.checksums.getDemolishedChecksum(checksumHash);
    }

    /**
     * Returns the checksum string from the anchors, while the overload below returns the agent's
     * numeric checksum hash.
     */
    public String getChecksum(long classHash) {
        return this.anchors.getChecksum(classHash);
    }

    public Long getChecksum(AgentPid agentPid, long loaderIndex, long classHash) {
        ZeusAgent agent = this.agents.get(agentPid);
        if (agent == null) {
            return null;
        }

        return agent.getChecksumHash(loaderIndex, classHash);
    }

    public String getCollectorId(AgentPid agentPid) {
        ZeusAgent agent = this.agents.get(agentPid);
        if (agent == null) {
            return null;
        }

        return agent.getCollectorId();
    }

    public TObjectLongMap<String> getEntityChecksumsAndHashes(long ringId, long barrier) {
        return this.anchors.getEntityChecksumsAndHashes(ringId, barrier);
    }

    public Set<String> getEntityChecksums(long ringId, long barrier) {
        return this.anchors.getEntityChecksums(ringId, barrier);
    }

    /**
     * getSources is asked twice, with false for extra locations and true for class locations; the
     * constructor takes class locations first.
     */
    public ZeusClassSources getClassLocations(String collectorId, long classChecksum) {
        ZeusSources zeusSources = this.sources.get(collectorId);

        Set<String> extraLocations = zeusSources.getSources(classChecksum, false);
        Set<String> classLocations = zeusSources.getSources(classChecksum, true);

        return new ZeusClassSources(classLocations, extraLocations);
    }

    /**
     * Sends the state dump to standard output.
     */
    public void logState() {
        logState(new ProfilingInterface() {
            @Override
            public void write(String line) {
                System.out.println(line);
            }
        });
    }

    /**
     * Writes store statistics, then per-agent state, then per-directory disk usage; the ringer may
     * still be null if no initialization attempt reached setRinger.
     */
    public void logState(ProfilingInterface profInt) {
        ZeusRinger ringer = ZeusRingerProvider.INSTANCE.getRinger();

        profInt.write("Zeus:");
        profInt.write("\tConnection stats " + ZeuSqliteConnection.singleLineStats());
        profInt.write("\tStatement stats " + ZeuSqlitePreparedStatement.singleLineStats());
        profInt.write("\tResult-set stats " + ZeuSqliteResultSet.singleLineStats());
        profInt.write("\tAnchor stats " + this.anchors.singleLineStats());
        profInt.write("\tPhy-anchor stats " + this.phyAnchors.singleLineStats());
        profInt.write("\tChecksums stats " + this.checksums.singleLineStats());
        if (ringer == null) {
            profInt.write("\tRinger stats (null)");
        } else {
            profInt.write("\tRinger stats " + ringer.singleLineStats());
        }

        profInt.write("\tSymbols stats " + this.symbols.singleLineStats());

        for (ZeusSources currentSources : this.sources.getSources()) {
            profInt.write("\tSource location stats " + currentSources.singleLineLocationsStats());
            profInt.write("\tSource class stats " + currentSources.singleLineClassesStats());
        }

        profInt.write("");
        profInt.write("Zeus agent stats:");
        profInt.write("");
        this.agents.logState(profInt);
        profInt.write("");
        profInt.write("Zeus file system stats:");
        profInt.write("");
        // Any exception while sizing, counting or relativizing is written as one line and ends
        // only this section, not the dump.
        try {
            long agentsDirSize = FileUtils.sizeOfDirectory(this.agentsDir);
            long anchorDirSize = FileUtils.sizeOfDirectory(this.anchorDir);
            long sourcesDirSize = FileUtils.sizeOfDirectory(this.sourcesDir);
            long physicalAnchorDirSize = FileUtils.sizeOfDirectory(this.physicalAnchorDir);
            long symbolsDirSize = FileUtils.sizeOfDirectory(this.symbolsDir);
            long checksumsDirSize = FileUtils.sizeOfDirectory(this.checksumsDir);

            // The home total is the sum of the six subdirectories, so files placed directly under
            // the home are not counted; for example 100, 200, 0, 50, 25 and 25 bytes give 400.
            long zeusHomeSize = agentsDirSize + anchorDirSize + sourcesDirSize + physicalAnchorDirSize + symbolsDirSize + checksumsDirSize;

            long agentsDirFiles = FileUtil.countFiles(this.agentsDir);
            long anchorDirFiles = FileUtil.countFiles(this.anchorDir);
            long sourcesDirFiles = FileUtil.countFiles(this.sourcesDir);
            long physicalAnchorDirFiles = FileUtil.countFiles(this.physicalAnchorDir);
            long symbolsDirFiles = FileUtil.countFiles(this.symbolsDir);
            long checksumsDirFiles = FileUtil.countFiles(this.checksumsDir);

            long zeusHomeFiles = agentsDirFiles + anchorDirFiles + sourcesDirFiles + physicalAnchorDirFiles + symbolsDirFiles + checksumsDirFiles;

            // Paths are shown relative to the home, which is printed in full on the first line.
            String agentsDirPath = FileUtil.relativize(this.zeusHome, this.agentsDir);
            String anchorsDirPath = FileUtil.relativize(this.zeusHome, this.anchorDir);
            String physicalAnchorDirPath = FileUtil.relativize(this.zeusHome, this.physicalAnchorDir);
            String symbolsDirPath = FileUtil.relativize(this.zeusHome, this.symbolsDir);
            String sourcesDirPath = FileUtil.relativize(this.zeusHome, this.sourcesDir);
            String checksumsDirPath = FileUtil.relativize(this.zeusHome, this.checksumsDir);

            profInt.write("\tZeus home:        " + getDirStatsString(this.zeusHome.getPath(), zeusHomeSize, zeusHomeFiles));
            profInt.write("\tAgents:           " + getDirStatsString(agentsDirPath, agentsDirSize, agentsDirFiles));
            profInt.write("\tAnchors:          " + getDirStatsString(anchorsDirPath, anchorDirSize, anchorDirFiles));
            profInt.write("\tPhysical Anchors: " + getDirStatsString(physicalAnchorDirPath, physicalAnchorDirSize, physicalAnchorDirFiles));
            profInt.write("\tSymbols:          " + getDirStatsString(symbolsDirPath, symbolsDirSize, symbolsDirFiles));
            profInt.write("\tSources:          " + getDirStatsString(sourcesDirPath, sourcesDirSize, sourcesDirFiles));
            profInt.write("\tChecksums:          " + getDirStatsString(checksumsDirPath, checksumsDirSize, checksumsDirFiles));
        } catch (Exception e) {
            profInt.write("\tError getting file system stats " + e.getMessage());
        }

        profInt.write("");
    }

    /**
     * Example: path "syms", size 4096, 3 files gives "syms (4096 bytes) (3 files)".
     */
    private String getDirStatsString(String path, long size, long countFiles) {
        return path + " (" + size + " bytes) (" + countFiles + " files)";
    }

    /**
     * Acts only when the request asks to clear all caches; otherwise the call does nothing.
     */
    public void clearSourceCache(ServicePushProto.PClearSourceCacheRequest clearRequest) {
        if(clearRequest.getClearAllCaches()) {
            ZeusFileClassResource.clearRecentlyFoundPathsCache();
            ZeusHybridClassResource.clearRecentlyFoundPathsCache();
        }
    }

    /**
     * Logs at info level regardless of shouldLog; every failure while logging is swallowed, so
     * reporting never breaks addClasses.
     */
    private void printBatchDetails(StringBuilder batchInfo) {
        if (batchInfo == null) {
            return;
        }

        try {
            logger.info("Local class storage batch: " + batchInfo.toString());
        } catch (Throwable e) {
            try {
                logger.error("Error reporting batch size", e);
            } catch (Throwable ex2) {
                //nop
            }
        }
    }

    /**
     * Delegated to the checksums store; its result is returned unchanged.
     */
    public boolean addChecksums(TLongObjectHashMap<String> classChecksumHashToDemolished) {
        return this.checksums.addChecksums(classChecksumHashToDemolished);
    }

    /**
     * Collects the numeric pids of agents of the given service whose classes include the checksum
     * hash; the list is empty when none match. Its order follows the agents manager's iteration.
     */
    public List<Integer> getRequestKeyRelatedAgentPids(String serviceId, long checksumHash) {
        List<Integer> requestKeyRelevantAgentPids = Lists.newArrayList();

        for (ZeusAgent agent : this.agents.getAgents()) {

            if (!serviceId.equals(agent.getCollectorId())) {
                continue;
            }

            Long classHash = agent.getClassHashFromChecksumHash(checksumHash);
            if (classHash != null) {
                requestKeyRelevantAgentPids.add(agent.getPid().getPid());
            }
        }

        return requestKeyRelevantAgentPids;
    }
}
