/*
 * Keeps the live agents by pid and their directories under agentsDir, where each collector has a
 * top-level "S…" directory holding agent directories and a remotes directory of client directories
 * of agents. At startup scanForOldAgents can move collector-less directories under a backup
 * collector and then scans the disk. Each agent's collector is checked against knownPids: matching
 * agents become ZeusAgent instances and the rest are deleted. Removal has two phases: removeAgent
 * only records the pid and directory, and removeDeadAgents (through periodicClean) later closes
 * the agent and deletes its directory. addAgent carries out a pending removal at once.
 * removedAgents is a plain map guarded by its own monitor, while agents is concurrent.
 */
package com.welbezo.bugtale.service.zeus.agent;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.anchor.ZeusAnchors;
import com.welbezo.bugtale.service.zeus.sources.ZeusSources;
import com.welbezo.bugtale.service.zeus.sources.ZeusSourcesManager;
import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.util.collections.Pair;

import gnu.trove.map.TLongObjectMap;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusAgentsManager {
	private static final Logger logger = 
			LoggerFactory.getLogger(ZeusAgentsManager.class);
	
	/**
	 * Name of the directory that holds remote agents, one subdirectory per client, each containing
	 * agent directories.
	 */
	public static final String REMOTES = "remotes";

	private final File agentsDir;
	private final ConcurrentMap<AgentPid, ZeusAgent> agents;
	private final Map<AgentPid, File> removedAgents;
	
	public ZeusAgentsManager(File agentsDir) {
		this.agentsDir = agentsDir;
		this.agents = new ConcurrentHashMap<>();
		this.removedAgents = Maps.newHashMap();
	}
	
	/**
	 * knownPids maps raw pids to collector ids; null turns off the collector check in
	 * handleAgentFolder. Migration runs before the scan, so directories moved under
	 * backupCollectorId are picked up by that same scan.
	 */
	public void scanForOldAgents(ZeusAnchors anchors, ZeusSourcesManager sources, 
			TLongObjectMap<String> knownPids, String backupCollectorId) {
		
		// Migrate old path which was not per-collector
		// Assume every agent in old path belongs to backupCollectorId
		if (!Strings.isNullOrEmpty(backupCollectorId)) {
			migrateOldAgents(agentsDir, backupCollectorId);
		}
		
		List<ZeusAgent> oldAgents = scanAgentFiles(anchors, sources, knownPids);
		for (ZeusAgent agent: oldAgents) {
			if(ZeusManager.shouldLog()) {
				logger.info("Handling old agent {}", agent);
			}
			// If addAgent already registered this pid, that entry is kept and the scanned instance
			// is not stored.
			agents.putIfAbsent(agent.getPid(), agent);
		}
	}
	
	public void periodicClean() {
		removeDeadAgents();
	}
	
	/**
	 * Holding the removedAgents lock for the whole purge makes addAgent and removeAgent wait until
	 * every recorded directory is handled and the map is cleared.
	 */
	public void removeDeadAgents() {
		synchronized (removedAgents) {
			if (ZeusManager.shouldLog()) {
				logger.info("Removing agents: {}", removedAgents);
			}
			
			for (Entry<AgentPid, File> entry: removedAgents.entrySet()) {
				purgeRemovedAgent(entry.getKey(), entry.getValue());
			}
			
			removedAgents.clear();
		}
	}
	
	/**
	 * The agent is taken out of the map before its directory is deleted, so get no longer returns
	 * it. A pid that was never in the map (a scan-time purge) only has its directory deleted. A
	 * delete failure is logged, not thrown.
	 */
	private void purgeRemovedAgent(AgentPid agentPid, File agentDir) {
		ZeusAgent removedAgent = agents.remove(agentPid);
		if (removedAgent != null) {
			removedAgent.close();
		}
		
		try {
			FileUtils.deleteDirectory(agentDir);
		} catch (Exception e) {
			logger.error("Error deleting removed agent directory: {}.", agentDir);
		}
	}
	
	/**
	 * The maps are keyed by pid, so a pid found under two paths produces one agent, the
	 * later-listed path overwriting the earlier one. Purging runs only after all kept agents have
	 * been built.
	 */
	private List<ZeusAgent> scanAgentFiles(ZeusAnchors anchors, ZeusSourcesManager sources, 
			TLongObjectMap<String> knownPids) {
		List<ZeusAgent> result = Lists.newArrayList();
		
		// Put old agents to maps (Use maps to avoid duplicates in case of conflicting paths)
		Set<Pair<AgentPid, File>> agentsToPurge = Sets.newHashSet();
		Map<AgentPid, Pair<String, File>> agentsToAdd = Maps.newHashMap();
		Map<AgentPid, Pair<String, File>> remoteAgentsToAdd = Maps.newHashMap();
		
		// The walk starts with a null collector, so only "S…" directories recurse. Agent
		// directories lying directly in agentsDir, or in a top-level remotes directory, reach
		// handleAgentFolder with no collector and are purged.
		processAgentsFolder(agentsDir, knownPids, null, agentsToAdd, remoteAgentsToAdd, agentsToPurge);

		for (Entry<AgentPid, Pair<String, File>> entry: remoteAgentsToAdd.entrySet()) {
			AgentPid agentPid = entry.getKey();
			Pair<String, File> agentData = entry.getValue();
			ZeusSources agentSources = sources.get(agentData.getFirst());
			ZeusAgent agent = new ZeusAgent(agentPid, agentData.getFirst(), 
					agentData.getSecond(), anchors, agentSources);
			// Remote agents go through processPendings like local ones, but their cache is then
			// closed.
			agent.processPendings();
			
			// No local data is expected
			agent.closeCache();
			
			// Only init when trusting collector id, as we don't want old/stale agents
			result.add(agent);
		}
		
		for (Entry<AgentPid, Pair<String, File>> entry: agentsToAdd.entrySet()) {
			AgentPid agentPid = entry.getKey();
			Pair<String, File> agentData = entry.getValue();
			ZeusSources agentSources = sources.get(agentData.getFirst());
			ZeusAgent agent = new ZeusAgent(agentPid, agentData.getFirst(), 
					agentData.getSecond(), anchors, agentSources);
			agent.processPendings();
			
			// Only init when trusting collector id, as we don't want old/stale agents
			result.add(agent);
		}
		
		// Purge agents that shouldn't be added
		for (Pair<AgentPid, File> agentToPurge: agentsToPurge) {
			purgeRemovedAgent(agentToPurge.getFirst(), agentToPurge.getSecond());
		}
		
		return result;
	}
	
	private void processAgentsFolder(File dir, TLongObjectMap<String> knownPids, 
			String collectorId, 
			Map<AgentPid, Pair<String, File>> agentsToAdd, 
			Map<AgentPid, Pair<String, File>> remoteAgentsToAdd, 
			Set<Pair<AgentPid, File>> agentsToPurge) {
		
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		
		for (File file: files) {
			if (!file.isDirectory()) {
				continue;
			}
			
			// Example: agentsDir/S1/123 recurses with collector "S1", and inside S1 a directory
			// starting with "S" is treated as an agent because collectorId is no longer empty.
			if (Strings.isNullOrEmpty(collectorId) && file.getName().startsWith("S")) {
				processAgentsFolder(file, knownPids, file.getName(), 
						agentsToAdd, remoteAgentsToAdd, agentsToPurge);
				
			} else if (file.getName().equals(REMOTES)) {
				processRemotes(file, collectorId, knownPids, 
						remoteAgentsToAdd, agentsToPurge);

			} else {
				handleAgentFolder(file, collectorId, false, knownPids, agentsToAdd, agentsToPurge);
			}
		}
	}
	
	private void processRemotes(File remotesDir, String collectorId, 
			TLongObjectMap<String> knownPids, 
			Map<AgentPid, Pair<String, File>> agentsToAdd, 
			Set<Pair<AgentPid, File>> agentsToPurge) {
		
		for (File clientDir: remotesDir.listFiles()) {
			if (!clientDir.isDirectory()) {
				continue;
			}
			
			for (File file: clientDir.listFiles()) {
				if (!file.isDirectory()) {
					continue;
				}
					
				handleAgentFolder(file, collectorId, true, knownPids, agentsToAdd, agentsToPurge);
			}
		}
	}
	
	/**
	 * Outcomes: not an agent directory, skipped; no collector, purged; knownPids given and the pid
	 * missing or bound to another collector, purged; otherwise added with its collector and
	 * directory. Example: with knownPids {42 → "S1"}, S2/42 is purged and S1/42 is added.
	 */
	private void handleAgentFolder(File file, String collectorId, boolean isRemote, 
			TLongObjectMap<String> knownPids, Map<AgentPid, Pair<String, File>> agentsToAdd, 
			Set<Pair<AgentPid, File>> agentsToPurge) 
	{
		AgentPid agentPid = ZeusAgent.getAgentPid(file, isRemote);
		if (agentPid == null) {
			if (ZeusManager.shouldLog()) {
				logger.info("{} is not agent, Skiping", file);
			}
			
			return;
		}
		
		// Check if no collector.
		if (Strings.isNullOrEmpty(collectorId)) {
			if (ZeusManager.shouldLog()) {
				logger.info("{} is an old file for {}, purging.", file, agentPid);	
			}
			agentsToPurge.add(Pair.of(agentPid, file));
			return;
		}
		
		// Check collector id, might be cancelled or old agent.
		if (knownPids != null) {
			String knownCollectorId = knownPids.get(agentPid.getRawPid());
			if (Strings.isNullOrEmpty(knownCollectorId)) {
				agentsToPurge.add(Pair.of(agentPid, file));
				return;
			}
			if (!knownCollectorId.equals(collectorId)) {
				logger.info("{} is an old file for {} with {} instead of {}, purging.", 
						file, agentPid, collectorId, knownCollectorId);
				agentsToPurge.add(Pair.of(agentPid, file));
				return;
			}
		}
		
		agentsToAdd.put(agentPid, Pair.of(collectorId, file));
	}
	
	/**
	 * Applies the same collector check to the live agents, but purges them at once under the
	 * removedAgents lock instead of scheduling them. knownPids must not be null here.
	 */
	public void removeUnknownAgents(TLongObjectMap<String> knownPids) {
		Set<Pair<AgentPid, File>> agentsToPurge = Sets.newHashSet();
		
		for (Entry<AgentPid, ZeusAgent> entry: agents.entrySet()) {
			AgentPid pid = entry.getKey();
			ZeusAgent agent = entry.getValue();
			String knownCollectorId = knownPids.get(pid.getRawPid());
			
			if (Strings.isNullOrEmpty(knownCollectorId)) {
				agentsToPurge.add(Pair.of(pid, agent.getAgentDir()));
				
			} else if (!knownCollectorId.equals(agent.getCollectorId())) {
				logger.info("Found agent {} with {} instead of {}, removing as unknown.", 
						pid, agent.getCollectorId(), knownCollectorId);
				agentsToPurge.add(Pair.of(pid, agent.getAgentDir()));
			}
		}
		
		synchronized (removedAgents) {
			for (Pair<AgentPid, File> agentToPurge: agentsToPurge) {
				purgeRemovedAgent(agentToPurge.getFirst(), agentToPurge.getSecond());
			}
		}
	}
	
	private void migrateOldAgents(File dir, String backupCollectorId) {
		try {
			internalMigrateOldAgents(dir, backupCollectorId);
		} catch (Exception e) {
			logger.error("Error during migration of old Zeus agent files", e);
		}
	}
	
	/**
	 * Only the top level is examined; "S…" directories are skipped because they are already
	 * per-collector.
	 */
	private void internalMigrateOldAgents(File dir, String backupCollectorId) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		
		for (File file: files) {
			String fileName = file.getName();
			if (!file.isDirectory()) {
				continue;
			}
			
			if (fileName.startsWith("S")) {
				// Already a per-collector directory
				continue;
			}
			
			if (fileName.equals(REMOTES)) {
				migrateOldRemotes(file, backupCollectorId);
				continue;
			}
			
			migrateOldAgent(file, backupCollectorId, false);
		}
	}
	
	private void migrateOldRemotes(File remotesDir, String backupCollectorId) {
		File[] clientDirs = remotesDir.listFiles();
		if (clientDirs == null) {
			return;
		}
		
		for (File clientDir: clientDirs) {
			if (!clientDir.isDirectory()) {
				continue;
			}
			
			File[] files = clientDir.listFiles();
			if (files == null) {
				continue;
			}
				
			for (File file: files) {
				if (!file.isDirectory()) {
					continue;
				}
					
				migrateOldAgent(file, backupCollectorId, true);
			}
		}
	}
	
	/**
	 * The agent moves to the directory ZeusAgent.getAgentDir gives for backupCollectorId. If that
	 * directory already exists, or the move fails and the source stays where it was, the old
	 * directory is later purged by the scan as having no collector.
	 */
	private void migrateOldAgent(File file, String backupCollectorId, boolean isRemote) {
		AgentPid agentPid = ZeusAgent.getAgentPid(file, isRemote);
		if (agentPid == null) {
			if (ZeusManager.shouldLog()) {
				logger.info("Not migrating {}, not agent file.", file);
			}
			
			return;
		}
		
		File destinationDir = ZeusAgent.getAgentDir(agentsDir, backupCollectorId, agentPid);
		if (destinationDir.exists()) {
			logger.warn("Can't migrate agent {} to {}, dest already exists.",
					agentPid.toString(), backupCollectorId);
			return;
		}
			
		try {
			FileUtils.moveDirectory(file, destinationDir);
			logger.info("Agent {} migrated to {}.", agentPid.toString(), backupCollectorId);
		} catch (Exception e) {
			logger.warn("Failed migrate agent {} to {}.", agentPid.toString(), 
					backupCollectorId, e);
		}
	}
	
	/**
	 * A pending removal for this pid is purged before the new ZeusAgent is built. The old instance
	 * is closed and its directory deleted first, which matters when both resolve to the same
	 * directory. Returns true only when no agent was mapped to the pid.
	 */
	public boolean addAgent(AgentPid agentPid, String collectorId, ZeusAnchors anchors, 
			ZeusSources sources) {
		
		File agentDir = ZeusAgent.getAgentDir(agentsDir, collectorId, agentPid);
		
		synchronized (removedAgents) {
			// If agent was removed, but now revived, quickly re-add as new one
			File agentFile = removedAgents.remove(agentPid);
			if (agentFile != null) {
				purgeRemovedAgent(agentPid, agentFile);
			}
		}
		
		ZeusAgent agent = new ZeusAgent(agentPid, collectorId, agentDir, anchors, sources);
		boolean isNew = agents.putIfAbsent(agentPid, agent) == null;
		
		// When the pid is already live, the newly built instance is discarded; for a nonzero
		// client id its cache is closed.
		if (!isNew && agentPid.getClientId() != 0) {
			// Remote agent already known: close the cache of the unused instance.
			agent.closeCache();
		}
		
		if (ZeusManager.shouldLog()) {
			logger.info("Adding agent {}, is new? {}", agentPid, isNew);
		}
		return isNew;
	}

	/**
	 * Only agents in the live map are scheduled. Calling again before removeDeadAgents overwrites
	 * the same entry. Returns false for an unknown pid.
	 */
	public boolean removeAgent(AgentPid agentPid) {
		synchronized (removedAgents) {
			ZeusAgent existingAgent = agents.get(agentPid);
			if (existingAgent != null) {
				// Don't purge here; removal is done later by removeDeadAgents.
				removedAgents.put(agentPid, existingAgent.getAgentDir());
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Delegates to the live agent; an unknown pid is logged and gives false.
	 */
	public boolean reviveAgentCache(AgentPid agentPid) {
		ZeusAgent agent = get(agentPid);
		if (agent == null) {
			logger.error("Unable to revive agent cache (agent not found: {}).", agentPid);
			return false;
		}
		
		agent.reviveCache();
		return true;
	}
	
	public boolean closeAgentCache(AgentPid agentPid) {
		ZeusAgent agent = get(agentPid);
		if (agent == null) {
			logger.error("Unable to close agent cache (agent not found: {}).", agentPid);
			return false;
		}
		
		agent.closeCache();
		return true;
		
	}
	
	public ZeusAgent get(AgentPid agentPid) {
		return agents.get(agentPid);
	}
	
	/**
	 * Returns the concurrent map's live view, so later adds and purges show through it.
	 */
	public Collection<ZeusAgent> getAgents() {
		return agents.values();
	}
	
	public Set<AgentPid> getAgentsPids() {
		return agents.keySet();
	}
	
	public boolean agentExists(AgentPid agentPid) {
		return agents.containsKey(agentPid);
	}
	
	/**
	 * Keeps each agent whose pending source location id is non-null.
	 */
	public Collection<ZeusAgent> getAgentsWithPendingSourceLocationId() {
		List<ZeusAgent> result = Lists.newArrayList();
		for (ZeusAgent agent: getAgents()) {
			Long sourceLocationId = agent.getPendingSourceLocationId();
			if (sourceLocationId == null) {
				continue;
			}
			
			result.add(agent);
		}
		
		return result;
	}

	public void logState(ProfilingInterface profInt) {
		for (ZeusAgent agent: getAgents()) {
			agent.logState(profInt);
		}
	}
}
