package com.welbezo.bugtale.service.zeus;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.bugtale.service.zeus.agent.ZeusAgent;
import com.welbezo.bugtale.service.zeus.agent.ZeusAgentsManager;
import com.welbezo.bugtale.service.zeus.anchor.ZeusAnchors;
import com.welbezo.bugtale.service.zeus.anchor.ZeusPhysicalAnchors;
import com.welbezo.bugtale.service.zeus.checksum.ZeusChecksums;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible to draw all the orphans class data from various class storage
 * spots.
 * 
 * This cleaner goes over the old classes stored in the database and removes
 * all classes that are not used by any active agent.
 */
public class ZeusCleaner {
	private static final Logger logger = LoggerFactory.getLogger(ZeusCleaner.class);

	/**
	 * Starts at 0, so the first call after startup passes the interval check.
	 */
	private static volatile long lastCheckMillis = 0;

	/**
	 * Remove all un used classes from all spots
	 * @param anchors Classes hashes storage
	 * @param phyAnchors Classes physical location storage
	 * @param checksums Classes checksum content storage
	 * @param agents Agents storage (so we know which classes are used and which are not)
	 */
	public static void clean(ZeusAnchors anchors, ZeusPhysicalAnchors phyAnchors, ZeusChecksums checksums, ZeusAgentsManager agents) {
		if (! shouldClean()) {
			return;
		}

		// Stamped before cleaning, so a run that throws still waits a full interval before the
		// next attempt.
		lastCheckMillis = System.currentTimeMillis();

		try {
			logger.debug("About to clean class storage database (max: {}) (interval: {}) (old: {})",
					ServiceConfigHelper.classStorageCleanerMaxClasses(),
					ServiceConfigHelper.classStorageCleanerIntervalMillis(),
					ServiceConfigHelper.classStorageCleanerOldClassMillis());

			internalClean(anchors, phyAnchors, checksums, agents);
		} catch (Exception e) {
			logger.error("Error cleaning classes database", e);
		}
	}

	/**
	 * Check with configuration to see if need to run this cleaner now. The
	 * cleaner runs only when enabled and once the configured interval has
	 * passed since the last check.
	 * @return true if we need to clean, false otherwise
	 */
	private static boolean shouldClean() {
		// Zero in either setting turns the cleaner off.
		if (ServiceConfigHelper.classStorageCleanerMaxClasses() == 0) { // Is disabled
			return false;
		}

		if (ServiceConfigHelper.classStorageCleanerIntervalMillis() == 0) { // Is disabled
			return false;
		}

		long millisSinceLastCheck = System.currentTimeMillis() - lastCheckMillis;

		// Strictly greater: with an interval of 60000 ms and a check 10000 ms ago, nothing runs.
		return (millisSinceLastCheck > ServiceConfigHelper.classStorageCleanerIntervalMillis());
	}

	/**
	 * Only classes that are both old and unused by every agent are removed; a null from
	 * findOldClasses means nothing needs doing.
	 */
	private static void internalClean(ZeusAnchors anchors, ZeusPhysicalAnchors phyAnchors, ZeusChecksums checksums, ZeusAgentsManager agents) {
		TLongSet oldClassesOnly = findOldClasses(anchors);
		if (oldClassesOnly == null) {
			return;
		}

		TLongSet unusedClasses = findUnusedClasses(oldClassesOnly, agents.getAgents());
		if (unusedClasses == null) {
			logger.warn("Unable to clean class storage database");
			return;
		}

		if (unusedClasses.isEmpty()) {
			logger.info("All classes are in use by class storage database");
			return;
		}

		removeUnusedClasses(unusedClasses, anchors, phyAnchors, checksums);
	}

	private static void removeUnusedClasses(TLongSet unusedClasses, ZeusAnchors anchors, ZeusPhysicalAnchors phyAnchors, ZeusChecksums checksums) {
		logger.info("Removing {} classes from the class storage database.", unusedClasses.size());

		anchors.removeClasses(unusedClasses);
		phyAnchors.removeClasses(unusedClasses);
		checksums.removeClasses(unusedClasses);

		/**
		 * We removed some classes, so now we reset the classpaths.
		 */
		ClasspathsManager.reset();
	}

	private static TLongSet findOldClasses(ZeusAnchors anchors) {
		Map<Long, Long> allClasses = anchors.getAllChecksumsAndCreationTime();
		if (allClasses == null) {
			return null;
		}

		// Below the class count threshold nothing is cleaned; e.g. max 1000 with 999 stored
		// classes returns null.
		if (allClasses.size() < ServiceConfigHelper.classStorageCleanerMaxClasses()) {
			logger.debug("No need to clean class storage database {} < {}",
					allClasses.size(), ServiceConfigHelper.classStorageCleanerMaxClasses());
			return null;
		}

		TLongSet result = filterNewClasses(allClasses);

		logger.info("{} out of {} available for cleanup in the class storage database.",
				result.size(), allClasses.size());

		return result;
	}

	private static TLongSet filterNewClasses(Map<Long, Long> allClasses) {
		TLongSet result = new TLongHashSet();
		for (Map.Entry<Long, Long> entry : allClasses.entrySet()) {
			long checksumHash = entry.getKey();
			long creationDate = entry.getValue();
			// A creation time of 0 always makes the class eligible.
			if (creationDate == 0) { // No creation time - treated as old
				result.add(checksumHash);
			} else {
				long millisSinceCreation = System.currentTimeMillis() - creationDate;
				// With an age limit of 86400000 ms, a class created one hour ago is kept.
				if (millisSinceCreation < ServiceConfigHelper.classStorageCleanerOldClassMillis()) {
					continue; // Was created not too long time ago
				}

				result.add(checksumHash);
			}
		}

		return result;
	}

	private static TLongSet findUnusedClasses(TLongSet allClasses, Collection<ZeusAgent> agents) {
		TLongSet usedClasses = findClassesUsedByAgents(agents);

		// Modifies the passed set in place and returns it.
		allClasses.removeAll(usedClasses);

		return allClasses;
	}

	private static TLongSet findClassesUsedByAgents(Collection<ZeusAgent> agents) {
		TLongSet result = new TLongHashSet();
		for (ZeusAgent agent : agents) {
			TLongSet agentClasses = agent.getAllClassesChecksum();
			// An agent with no checksum set protects none of its classes from removal.
			if (agentClasses == null) {
				continue;
			}

			result.addAll(agentClasses);
		}

		logger.info("{} classes of the class storage database are currently used by agents.", result.size());

		return result;
	}
}
