package com.welbezo.bugtale.service.dotnet;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.date.DateUtil;

import gnu.trove.set.TLongSet;

import java.io.File;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton that tracks which agents reported which PE checksums in checksums.db, and
 * picks the checksums to purge once no such agent has been seen within a retention window.
 */
public class MetadataFilesRetentionPolicyManager {
    private static final Logger logger = LoggerFactory.getLogger(MetadataFilesRetentionPolicyManager.class);
    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a half-built
     * instance.
     */
    private static volatile MetadataFilesRetentionPolicyManager instance;

    public static MetadataFilesRetentionPolicyManager getInstance() {
        if (instance == null) {
            synchronized (MetadataFilesRetentionPolicyManager.class) {
                if (instance == null) {
                    instance = new MetadataFilesRetentionPolicyManager();
                }
            }
        }

        return instance;
    }

    private final File checksumsDbFile;

    private MetadataFilesRetentionPolicyManager() {
        // The schema is created once per process, since the constructor runs only through
        // getInstance. Both CREATE statements are no-ops when the tables already exist.
        checksumsDbFile = new File(ServiceWorkFolders.DN_METADATA, "checksums.db");

        ZeuSqliteConnection checksumsConn = ZeuSqlite.getNewConnection(checksumsDbFile, false);
        try {
            //noinspection SqlResolve
            ZeuSqlite.prepare(checksumsConn, "CREATE TABLE IF NOT EXISTS checksums(" +
                    "pe_guid_checksum INTEGER," +
                    "agent_raw_pid INTEGER," +
                    "PRIMARY KEY (pe_guid_checksum, agent_raw_pid)" +
                    ")").execute();

            //noinspection SqlResolve
            ZeuSqlite.prepare(checksumsConn, "CREATE TABLE IF NOT EXISTS agents(" +
                    "agent_raw_pid INTEGER PRIMARY KEY," +
                    "last_seen INTEGER" +
                    ")").execute();
        } finally {
            ZeuSqlite.close(checksumsConn);
        }
    }

    /**
     * Returns null on any failure. Callers must tell that apart from an empty set. The first set
     * uses tableRetentionMillis and the second uses filesRetentionMillis. With a shorter table
     * retention, the first set holds every checksum in the second.
     */
    public Pair<TLongSet, TLongSet> tablesAndFilesToPurge(long tableRetentionMillis, long filesRetentionMillis) {
        // Live agents are stamped with now before querying. A live agent with a stale last_seen
        // could otherwise make its checksums look old.
        if (!updateLiveAgentsLastSeen()) {
            logger.error("MetadataFilesRetentionPolicyManager - updateLiveAgentsLastSeen failed");
            return null;
        }

        ZeuSqliteConnection checksumsConn = ZeuSqlite.getNewConnection(checksumsDbFile, false);
        try {
            TLongSet tablesToPurge = getOldPeChecksums(checksumsConn, tableRetentionMillis);
            if (tablesToPurge == null) {
                logger.error("MetadataFilesRetentionPolicyManager - failed getting oldPeChecksums for tables");
                return null;
            }

            TLongSet filesToPurge = getOldPeChecksums(checksumsConn, filesRetentionMillis);
            if (filesToPurge == null) {
                logger.error("MetadataFilesRetentionPolicyManager - failed getting oldPeChecksums for files");
                return null;
            }

            return Pair.of(tablesToPurge, filesToPurge);
        } finally {
            ZeuSqlite.close(checksumsConn);
        }
    }

    /**
     * A checksum is returned only when every agent that reported it was last seen before now -
     * retentionMillis. Example: now 1,000,000 and retention 600,000 give a cutoff of 400,000. A
     * checksum whose agents were seen at 350,000 and 380,000 is returned. One whose latest agent
     * is at 450,000 is kept. Checksums whose agent has no agents row are dropped by the inner join
     * and never returned. Null is what the caller treats as a query failure.
     */
    private TLongSet getOldPeChecksums(ZeuSqliteConnection checksumsConn, long retentionMillis) {
        //noinspection SqlResolve
        return ZeuSqlite.prepare(checksumsConn,
                "SELECT c.pe_guid_checksum " +
                        "FROM checksums c " +
                        "INNER JOIN agents a ON a.agent_raw_pid = c.agent_raw_pid " +
                        "GROUP BY c.pe_guid_checksum " +
                        "HAVING max(last_seen) < ?").withLong(
                        DateUtil.nowMillis() - retentionMillis).fetchLongSetOrElse(null);
    }

    private boolean updateLiveAgentsLastSeen() {
        ZeuSqliteBatch agentsBatch = ZeuSqliteBatch.create(checksumsDbFile,
                //noinspection SqlResolve
                "INSERT OR REPLACE INTO agents (agent_raw_pid, last_Seen) VALUES (?, ?)",
                Long.MAX_VALUE);

        if (agentsBatch == null) {
            logger.error("updateLiveAgentsLastSeen - batch creation failed");
            return false;
        }

        Set<AgentPid> agentsPids = ZeusManager.getInstance().getAgentsPids();
        long nowMillis = DateUtil.nowMillis();
        boolean success = true;
        // Every live agent pid gets the same nowMillis, and existing rows are replaced.
        try {
            for (AgentPid pid : agentsPids) {
                ZeuSqlitePreparedStatement statement = agentsBatch.getStatement();
                statement.setLong(1, pid.getRawPid());
                statement.setLong(2, nowMillis);
                agentsBatch.addBatch();
            }
        } catch (SQLException e) {
            logger.error("updateLiveAgentsLastSeen - batch failed", e);
            success = false;
        } finally {
            // Runs even after a SQLException, so the batch is always closed. Either failure makes
            // the result false.
            if (agentsBatch.flushAndClose() == null) {
                logger.error("updateLiveAgentsLastSeen - flushAndClose failed");
                success = false;
            }
        }

        return success;
    }

    /**
     * Records that an agent reported a checksum, then refreshes that agent's last_seen. A repeated
     * (checksum, agent) pair is ignored by the primary key. The two statements run separately, not
     * in one transaction.
     */
    public void notifyNewFile(long peGuidChecksum, long agentRawPid) {
        ZeuSqliteConnection checksumsConn = ZeuSqlite.getNewConnection(checksumsDbFile, false);
        try {
            //noinspection SqlResolve
            ZeuSqlite.prepare(checksumsConn, "INSERT OR IGNORE INTO checksums " +
                            "(pe_guid_checksum, agent_raw_pid)" +
                            " VALUES (?, ?)")
                    .withLong(peGuidChecksum)
                    .withLong(agentRawPid)
                    .execute();

            //noinspection SqlResolve
            ZeuSqlite.prepare(checksumsConn, "INSERT OR REPLACE INTO agents " +
                    "(agent_raw_pid, last_Seen) VALUES (?, ?)").withLong(agentRawPid).withLong(
                    DateUtil.nowMillis()).execute();
        } finally {
            ZeuSqlite.close(checksumsConn);
        }
    }
}
