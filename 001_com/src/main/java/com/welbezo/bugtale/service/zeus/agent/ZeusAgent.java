/*
 * Keeps one agent's class storage: a SQLite database in the agent's directory, two pending queues
 * (anchors and sources) under that directory, and an in-memory map of classes that were accepted
 * into the anchors queue. The constructor creates the directory, opens a read connection, builds
 * the queues, creates the tables and then runs migration from the old database file. putAll feeds
 * classes to the anchors queue and records them in the map, and pendingClassesHandled removes them
 * from it again. Lookups check the map first and only then query the read connection. Location
 * updates go to the sources queue.
 */
package com.welbezo.bugtale.service.zeus.agent;

import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.ZeusSqlQueries;
import com.welbezo.bugtale.service.zeus.anchor.ZeusAnchors;
import com.welbezo.bugtale.service.zeus.anchor.ZeusPendingAnchors;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClass;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClassLocation;
import com.welbezo.bugtale.service.zeus.migrate.ZeusAgentDBMigration;
import com.welbezo.bugtale.service.zeus.migrate.ZeusMigratorUtil;
import com.welbezo.bugtale.service.zeus.pending.ZeusPendingType;
import com.welbezo.bugtale.service.zeus.sources.ZeusPendingSources;
import com.welbezo.bugtale.service.zeus.sources.ZeusSources;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.util.filesystem.FileUtil;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.string.StringUtil;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusAgent {

    private static final Logger logger = LoggerFactory.getLogger(ZeusAgent.class);

    /**
     * File name of the current database; OLD_DB_FILE_NAME is the name handed to the migrator as
     * the database to migrate from.
     */
    private static final String DB_FILE_NAME = "agent.v2.db";
    private static final String OLD_DB_FILE_NAME = "agent.db";

    /**
     * Slots in pendingTypes; PENDING_MAX is the array length, and handlePendings relies on the
     * anchors slot being rotated first.
     */
    private static final int PENDING_ANCHORS_INDEX = 0;
    private static final int PENDING_SOURCES_INDEX = 1;
    private static final int PENDING_MAX = 2;

    private final AgentPid pid;
    private final String collectorId;
    private final File agentDir;
    private final File agentDB;
    /**
     * Write-ahead log file that sits beside the database, used here only to report its size in
     * logState.
     */
    private final File agentWalDB;

    /**
     * Shared connection for every query in this class; initDb opens its own connection with the
     * flag set to false instead.
     */
    private final ZeuSqliteConnection readConn;
    private final ZeusAgentSourceLocations sources;
    /**
     * Maps class key to checksum hash for classes accepted by the anchors queue and not yet passed
     * to pendingClassesHandled; it is concurrent so lookups can run while classes are added or
     * removed.
     */
    private final ConcurrentMap<Long, Long> pendingClasses;
    private final ZeusPendingType[] pendingTypes;

    /**
     * Local agents (client id 0) live at base/collectorId/pid, and remote agents at
     * base/collectorId/remotes/clientId/pid; for example collector "c1", client 7 and pid 1234
     * give base/c1/remotes/7/1234.
     */
    public static File getAgentDir(File baseAgentsDir, String collectorId, AgentPid agentPid) {
        File faceAgentDir = new File(baseAgentsDir, collectorId);

        if (agentPid.getClientId() == 0) {
            return new File(
                    faceAgentDir,
                    Integer.toString(agentPid.getPid())
            );
        }
        File remotesFolder = new File(faceAgentDir, "remotes");
        return new File(
                new File(
                        remotesFolder,
                        Integer.toString(agentPid.getClientId())
                ),
                Integer.toString(agentPid.getPid())
        );
    }

    /**
     * Reverses getAgentDir: for a remote directory ".../remotes/7/1234" it returns AgentPid(7,
     * 1234), and for a local directory the client id is 0.
     */
    public static AgentPid getAgentPid(File agentDir, boolean isRemoteAgent) {
        try {
            int clientId;
            if (isRemoteAgent) {
                // ./<collector-id>/remotes/<client-id>/<agent-dir>
                clientId = Integer.parseInt(agentDir.getParentFile().getName());
            } else {
                // ./<collector-id>/<agent-dir>
                clientId = 0;
            }

            int pid = Integer.parseInt(agentDir.getName());
            return new AgentPid(clientId, pid);

        } catch (Exception ex) {
            return null;
        }

    }

    public ZeusAgent(AgentPid agentPid,
                     String collectorId,
                     File agentDir,
                     ZeusAnchors anchors,
                     ZeusSources sources) {
        // The database and pending folders sit inside this directory, so it is created first; the
        // mkdirs result is not checked.
        agentDir.mkdirs();

        pid = agentPid;
        this.collectorId = collectorId;
        this.agentDir = agentDir;
        this.agentDB = new File(agentDir, DB_FILE_NAME);
        this.agentWalDB = new File(agentDir, DB_FILE_NAME + "-wal");
        this.readConn = ZeuSqlite.getNewConnection(this.agentDB, true);
        this.sources = new ZeusAgentSourceLocations(agentDir);
        this.pendingClasses = new ConcurrentHashMap<>();

        // Each queue is stored at its index constant, which the other methods use to reach a
        // specific queue.
        pendingTypes = new ZeusPendingType[PENDING_MAX];
        pendingTypes[PENDING_ANCHORS_INDEX] = new ZeusPendingAnchors(new File(agentDir, "pending-anchors"), this, anchors);
        pendingTypes[PENDING_SOURCES_INDEX] = new ZeusPendingSources(new File(agentDir, "pending-sources"), this, sources);

        // Tables are created before migration, so they already exist when the migrator is given
        // the new database file.
        initDb();
        migrate(agentDir);
    }

    private void initDb() {
        if (ZeusManager.shouldLog()) {
            logger.info("Initializing agent db {}, Is new? {}",
                    FileUtil.relativize(
                            ServiceWorkFolders.ZEUS,
                            agentDB.getAbsolutePath()
                    ),
                    !agentDB.exists()
            );
        }

        // Table creation uses a separate connection that is always closed in the finally block,
        // even if a statement throws.
        ZeuSqliteConnection createConn = ZeuSqlite.getNewConnection(this.agentDB, false);
        try {
            // A null result from execute counts as failure; it is only logged, and construction
            // carries on.
            if (ZeuSqlite.prepare(createConn, ZeusSqlQueries.CREATE_AGENT_TABLE)
                    .execute() == null) {
                logger.error("Error creating local class storage agent table.");
            }
            if (ZeuSqlite.prepare(createConn, ZeusSqlQueries.CREATE_AGENT_TABLE_INDEX)
                    .execute() == null) {
                logger.error("Error creating local class storage agent table index.");
            }
        } finally {
            ZeuSqlite.close(createConn);
        }
    }

    /**
     * Hands ZeusMigratorUtil a label built from the directory name, the directory, the old file
     * name and a migrator bound to the new database.
     */
    private void migrate(File agentDir) {
        ZeusMigratorUtil.migrate(
                // label
                "Agent " + agentDir.getName(),

                // dir
                agentDir,

                // old db name
                OLD_DB_FILE_NAME,

                // dedicated migrator
                new ZeusAgentDBMigration(agentDB)
        );
    }

    /**
     * Revives the shared read connection, which closeCache closes.
     */
    public void reviveCache() {
        ZeuSqlite.reviveConnection(readConn);
    }

    /**
     * Closes the read connection and then every pending queue.
     */
    public void close() {
        ZeuSqlite.close(readConn);

        for (ZeusPendingType pendingType : pendingTypes) {
            pendingType.close();
        }
    }

    /**
     * Same as close, with an extra log line when logging is enabled.
     */
    public void closeCache() {
        if (ZeusManager.shouldLog()) {
            logger.info("Closing agent cached connection {}", pid);
        }

        this.close();
    }

    /**
     * Scans each queue in array order, so anchors are handled before sources.
     */
    public void processPendings() {
        for (ZeusPendingType pendingType : this.pendingTypes) {
            pendingType.scanAndHandle();
        }
    }

    public AgentPid getPid() {
        return this.pid;
    }

    public String getCollectorId() {
        return this.collectorId;
    }

    public File getAgentDir() {
        return agentDir;
    }

    /**
     * Sources are rotated only after the anchors rotation succeeds; if it fails this returns false
     * and leaves sources alone, and the result of rotating sources is ignored.
     */
    public boolean handlePendings() {
        if (!pendingTypes[PENDING_ANCHORS_INDEX].rotate()) {
            return false;
        }

        pendingTypes[PENDING_SOURCES_INDEX].rotate();

        return true;
    }

    /**
     * Returns the classes the anchors queue rejected; the rest are recorded in pendingClasses so
     * lookups find them before they reach the table. putIfAbsent keeps the first checksum if a key
     * is already pending. With 10 classes and 2 rejected, "2/10" is logged and 8 keys are mapped.
     */
    public Set<ZeusClass> putAll(List<ZeusClass> classes) {
        Set<ZeusClass> failedClasses = pendingTypes[PENDING_ANCHORS_INDEX].putAll(classes);

        if (!failedClasses.isEmpty()) {
            logger.error("Failed to put {}/{} pending class anchors in local class storage: {}.", failedClasses.size(), classes.size(), failedClasses);
        }

        // update the pending classes
        for (ZeusClass clazz : classes) {
            if (failedClasses.contains(clazz)) {
                continue;
            }
            long checksumHash = clazz.getChecksumHash();
            pendingClasses.putIfAbsent(clazz.getClassKey(), checksumHash);
        }

        return failedClasses;
    }

    /**
     * Ties each class's checksum hash to the current source location id; when no location id is
     * set, nothing is queued.
     */
    public void putSourceLocations(List<ZeusClass> classes) {

        Long locationId = sources.getLocationId();

        if (locationId == null) {
            return;
        }

        Set<ZeusClassLocation> locations = Sets.newHashSet();

        // register sources with classes
        for (ZeusClass clazz : classes) {
            long checksumHash = clazz.getChecksumHash();

            locations.add(new ZeusClassLocation(checksumHash, locationId, false));
        }

        putLocations(locations);
    }

    /**
     * Entries whose location fails StringUtil.isSafe are skipped. The class hash comes from the
     * message when present, and otherwise from hashing the class name.
     */
    public void putClassLocations(List<AgentProto.PClassLocation> classes) {
        Set<ZeusClassLocation> locations = Sets.newHashSet();

        for (AgentProto.PClassLocation classLocation : classes) {
            String location = classLocation.getClassLocation();

            if (!StringUtil.isSafe(location)) {
                if (ZeusManager.shouldLog()) {
                    logger.error("Unable to set class location, Location is empty");
                }
                continue;
            }

            long classHash;
            if (classLocation.hasClassHash()) {
                classHash = classLocation.getClassHash();
            } else {
                classHash = UniversalHasher.hash(classLocation.getClassName());
            }

            long loaderIndex = classLocation.getLoaderIndex();

            locations.add(new ZeusClassLocation(loaderIndex, classHash, location, true));
        }

        putLocations(locations);
    }

    /**
     * Rejected locations are logged only when logging is enabled and are not reported back to the
     * caller.
     */
    private void putLocations(Set<ZeusClassLocation> locations) {
        Set<ZeusClassLocation> failedLocations = pendingTypes[PENDING_SOURCES_INDEX].putAll(locations);

        if (ZeusManager.shouldLog() && !failedLocations.isEmpty()) {
            logger.error("Failed to put {}/{} pending sources in local class storage: {}.",
                    failedLocations.size(), locations.size(), failedLocations);
        }
    }

    /**
     * Pending classes are answered from the map, because their rows may not be in the table yet;
     * otherwise the table is queried by class key, with null passed to fetchLongOrElse for both
     * fallbacks.
     */
    public Long getChecksumHash(long loaderIndex, long classHash) {
        long agentClassKey = ZeusClass.calcClassKey(loaderIndex, classHash);

        Long checksumHash = pendingClasses.get(agentClassKey);
        if (checksumHash != null) {
            return checksumHash;
        }

        return ZeuSqlite.prepare(readConn, ZeusSqlQueries.GET_AGENT_CHECKSUM_HASH)
                .withLong(agentClassKey)
                .fetchLongOrElse(null, null);
    }

    /**
     * Combines every checksum in the table with those of the pending classes; a null query result
     * is replaced by an empty set, so the caller always gets a set.
     */
    public TLongSet getAllClassesChecksum() {
        TLongSet result = ZeuSqlite.prepare(readConn, ZeusSqlQueries.GET_ALL_AGENT_CLASSES_CHECKSUM_HASH)
                .fetchLongSetOrElse(null);
        if (result == null) {
            result = new TLongHashSet();
        }

        // adding pending classes too
        result.addAll(pendingClasses.values());

        return result;
    }

    /**
     * Looks up a class by its checksum, with null passed to fetchLongOrElse for both fallbacks.
     */
    public Long getClassHashFromChecksumHash(long checksumHash) {
        return ZeuSqlite.prepare(readConn, ZeusSqlQueries.GET_CLASS_HASH_BY_CHECKSUM)
                .withLong(checksumHash)
                .fetchLongOrElse(null, null);
    }

    /**
     * Same lookup as above, but it returns the loader index.
     */
    public Long getLoaderIndexFromChecksumHash(long checksumHash) {
        return ZeuSqlite.prepare(readConn, ZeusSqlQueries.GET_LOADER_INDEX_BY_CHECKSUM)
                .withLong(checksumHash)
                .fetchLongOrElse(null, null);
    }

    /**
     * For a pending class the ring id is not read from the agent table; its checksum is mapped
     * through the ZeusManager instance instead.
     */
    public Long getRingId(long loaderIndex, long classHash) {
        // if it's a pending class return it
        long agentClassKey = ZeusClass.calcClassKey(loaderIndex, classHash);

        Long checksumHash = pendingClasses.get(agentClassKey);
        if (checksumHash != null) {
            // map it to ring_id
            return ZeusManager.getInstance().getRingId(checksumHash);
        }

        return ZeuSqlite.prepare(readConn, ZeusSqlQueries.GET_AGENT_RING_ID)
                .withLong(agentClassKey)
                .fetchLongOrElse(null, null);
    }

    /**
     * Batches built here write to this agent's database with the insert query; fill them with
     * addClass.
     */
    public ZeuSqliteBatch createAddClassBatch() {
        return ZeuSqliteBatch.create(
                agentDB,
                ZeusSqlQueries.ADD_AGENT_CLASS_INSERT,
                Long.MAX_VALUE
        );
    }

    /**
     * Binds five parameters in this order: checksum, class key, loader index, class hash and ring
     * id. The order must match the insert query's placeholders. Any exception is logged and
     * reported as false.
     */
    public boolean addClass(ZeuSqliteBatch batch,
                            ZeusClass clazz,
                            long ringId) {

        ZeuSqlitePreparedStatement statement = batch.getStatement();
        try {
            long checksumHash = clazz.getChecksumHash();
            statement.setLong(1, checksumHash);
            statement.setLong(2, clazz.getClassKey());
            statement.setLong(3, clazz.getLoaderIndex());
            statement.setLong(4, clazz.getClassHash());
            statement.setLong(5, ringId);

            batch.addBatch();

            return true;
        } catch (Exception e) {
            logger.error("Error adding class {} to local class storage update batch.", clazz, e);
            return false;
        }
    }

    /**
     * Passes -1 and 0 as the fallbacks to fetchLongOrElse; logState prints whatever value comes
     * back.
     */
    public long getTotalClasses() {
        return ZeuSqlite.prepare(readConn, ZeusSqlQueries.GET_AGENT_TOTAL_CLASSEES_QUERY)
                .fetchLongOrElse(-1L, 0L);
    }

    /**
     * Removes the keys of the given classes from the pending map; keys that are not pending are
     * ignored.
     */
    public void pendingClassesHandled(Set<ZeusClass> classes) {
        if (ZeusManager.shouldLog()) {
            logger.info("{} pending classes handled for agent {}", classes.size(), getPid());
        }
        Set<Long> keys = Sets.newHashSet();
        for (ZeusClass clazz : classes) {
            keys.add(clazz.getClassKey());
        }

        pendingClasses.keySet().removeAll(keys);
    }

    /**
     * Sets the location id that putSourceLocations reads.
     */
    public void setSourceLocationId(long locationId) {
        this.sources.setLocationId(locationId);
    }

    /**
     * Delegates to the source locations; logState treats a non-null value as a pending location.
     */
    public Long getPendingSourceLocationId() {
        return this.sources.getPendingLocationId();
    }

    public void pendingSourceLocationHandled() {
        this.sources.pendingLocationHandled();
    }

    @Override
    public String toString() {
        return getPid().toString();
    }

    /**
     * Equality and hashing use only the pid; the collector id and directory are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if ((o != null) && (o instanceof ZeusAgent)) {
            ZeusAgent za = (ZeusAgent) o;

            return this.pid.equals(za.pid);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.pid.hashCode();
    }

    /**
     * Writes one summary line, then one line per pending queue. If gathering the stats throws, the
     * error message is written in place of the remaining fields.
     */
    public void logState(ProfilingInterface profInt) {
        StringBuilder sb = new StringBuilder();

        try {
            sb.append("(pid: ");
            sb.append(getPid());
            sb.append(") (classes: ");
            sb.append(getTotalClasses());
            sb.append(") (size: ");
            // canRead serves as the existence check; when it passes, the file length in bytes is
            // printed.
            sb.append(agentDB.canRead() ? agentDB.length() : "not exists");
            sb.append(") (wal: ");
            sb.append(agentWalDB.canRead() ? agentWalDB.length() : "not exists");
            sb.append(") (source: ");
            sb.append(sources.getLocationId());
            sb.append(") (source pending?: ");
            sb.append(sources.getPendingLocationId() != null);
            sb.append(")");
        } catch (Exception e) {
            sb.append("error getting stats " + e.getMessage());
        }

        profInt.write("\t> " + sb.toString());

        for (ZeusPendingType pendingType : pendingTypes) {
            profInt.write("\t>   " + pendingType.singleLineStats());
        }
    }

}
