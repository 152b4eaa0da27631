/*
 * Orders a batch of pending hits, grouped by request, so a bounded buffer can be filled fairly,
 * then deletes whatever did not fit. createFromMap builds one array per request, sorts and
 * interleaves each array by agent, and puts first-seen requests ahead of the rest. collectHits
 * reads the arrays column by column, taking one hit from each request per pass and compacting
 * exhausted rows away. It leaves cursor fields behind, and purgeUncollectedHits uses them to find
 * the hits not taken, delete their files and report any tiny keys dropped with them.
 */
package com.welbezo.bugtale.service.manager.hits;

import com.google.common.collect.Multimap;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.util.KeyUtil;
import com.welbezo.bugtale.util.RequestKeyUtil;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.util.hash.UniversalHasher;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * HitsTable is not thread safe.
 */
public class HitsTable {

	// Objects creation
	private final AddHitDataWrapper[][] hitsTable;
	/**
	 * Hit count over all requests; it caps how many hits collectHits takes.
	 */
	private final int totalHits;
	private final int numNewRequests;

	// Collection
	private int curRequestIndex;
	/**
	 * Together with curRequestIndex, these record where collectHits stopped: the hit column of the
	 * current pass, and how many rows were live when that pass began. purgeUncollectedHits resumes
	 * from them.
	 */
	private int nextHitIndex;
	private int numRequests;

	// cTor
	private HitsTable(final AddHitDataWrapper[][] hitsTable,
					  final int totalHits,
					  final int numNewRequests) {
		this.hitsTable = hitsTable;
		this.totalHits = totalHits;
		this.numNewRequests = numNewRequests;
		this.curRequestIndex = 0;
		this.nextHitIndex = 0;
		this.numRequests = 0;
	}

	/**
	 * Creates a 'collectible' hits map from the input hits.
	 *
	 * @param hits        The hits to process
	 * @param agentsHits  Number of hits per agent, used for ordering.
	 *
	 * @return An hits table
	 */
	public static HitsTable createFromMap(final Map<RequestKeyWrapper, List<MetaInternalAddHit>> hits,
										  final TObjectIntMap<String> agentsHits) {
		int numHits = 0;
		// One row per request key. Rows follow the map's iteration order until the sort in step 3.
		final AddHitDataWrapper[][] hitsArrayTable = new AddHitDataWrapper[hits.keySet().size()][];

		final List<RequestKeyWrapper> requestsToMark = new ArrayList<>();

		// Step 1: arrange as hits threads per request
		int reqIndex = 0;
		for (Map.Entry<RequestKeyWrapper, List<MetaInternalAddHit>> requestInfo: hits.entrySet()) {
			final RequestKeyWrapper reqKey = requestInfo.getKey();
			final List<MetaInternalAddHit> requestHits = requestInfo.getValue();

			if (reqKey.isFirstSeen) {
				requestsToMark.add(reqKey);
			}

			hitsArrayTable[reqIndex] = new AddHitDataWrapper[requestHits.size()];
			int hitIndex = 0;
			for (MetaInternalAddHit addHit: requestHits) {
				hitsArrayTable[reqIndex][hitIndex++] = new AddHitDataWrapper(reqKey, addHit);
 			}

			++reqIndex;
			numHits += requestHits.size();
		}

		// Step 2: sort requests hits by agent hit count, then timestamp (in ascending order), and interleave them
		AddHitDataWrapper.prepareForComparison(agentsHits);
		// Example for one request: agent A has 2 hits and B has 3, and A ranks lower in
		// agentsHits. Sorting gives A A B B B and interleaving gives A B A B B.
		for (int i = 0; i < hitsArrayTable.length; ++i) {
			Arrays.sort(hitsArrayTable[i]);
			interleaveHitsArray(hitsArrayTable[i]);
		}

		// Step 3: sort requests
		Arrays.sort(hitsArrayTable, new Comparator<AddHitDataWrapper[]>() {
			@Override
			public int compare(AddHitDataWrapper[] o1, AddHitDataWrapper[] o2) {
				if (o1[0].getRequestKey().isFirstSeen != o2[0].getRequestKey().isFirstSeen) {
					return o1[0].getRequestKey().isFirstSeen ? -1 : 1;
				}

				return agentsHits.get(o1[0].getAddHit().getAgent()) - agentsHits.get(o2[0].getAddHit().getAgent());
			}
		});

		// Flags are cleared only after the sort, because the comparator reads them; numNewRequests
		// keeps their count.
		for (RequestKeyWrapper reqKey: requestsToMark) {
			reqKey.isFirstSeen = false;
		}

		return new HitsTable(hitsArrayTable, numHits, requestsToMark.size());
	}

	/**
	 * Treats each stretch of consecutive hits from one agent as a run and records the run lengths.
	 * It then refills the array round-robin, taking the next element of every run not yet used up,
	 * in run order. Example: A0 A1 B0 B1 B2 gives lengths [2,3]. The first round yields A0 B0 A1
	 * B1 and the second yields B2.
	 */
	private static void interleaveHitsArray(final AddHitDataWrapper[] hits) {
		final TIntList agentsHits = new TIntArrayList();

		String currentAgent = hits.length > 0 ? hits[0].getAddHit().getAgent() : "";
		int numHits = 0;

		// Get number of hits per agent per request
		for (int i = 0; i < hits.length; ++i) {
			if (!currentAgent.equals(hits[i].getAddHit().getAgent())) {
				agentsHits.add(numHits);

				numHits = 0;
				currentAgent = hits[i].getAddHit().getAgent();
			}

			++numHits;
		}

		if (numHits > 0) {
			agentsHits.add(numHits);
		}

		final TIntList sortedAgentsHits = new TIntArrayList(agentsHits);
		sortedAgentsHits.sort();

		// Interleave the hits
		final AddHitDataWrapper[] clonedHits = hits.clone();

		int nextHitIndex = 0;
		int extractedHitsPerAgent = 0;
		int index = 0;
		final int numAgents = sortedAgentsHits.size();
		for (int i = 0; i < numAgents; ++i) {
			// Runs no longer than extractedHitsPerAgent are finished. maxHitsPerAgent is how many
			// more elements every remaining run can give before the next-shortest run ends.
			final int maxHitsPerAgent = sortedAgentsHits.get(i) - extractedHitsPerAgent;
			for (int j = 0; j < maxHitsPerAgent; ++j) {
				nextHitIndex = extractedHitsPerAgent + j;

				for (int k = 0; k < numAgents; ++k) {
					final int numAgentHits = agentsHits.get(k);
					// A finished run is skipped, but its length still advances nextHitIndex to the
					// start of the following run.
					if (numAgentHits <= extractedHitsPerAgent) {
						nextHitIndex += numAgentHits;
					} else {
						hits[index++] = clonedHits[nextHitIndex];
						nextHitIndex += numAgentHits;
					}
				}
			}

			extractedHitsPerAgent += maxHitsPerAgent;
		}
	}

	public int getNumNewRequests() {
		return numNewRequests;
	}

	/**
	 * Collects hits for persistence.
	 * Returning hits are not sorted by the timestamp, which is okay for persistence.
	 *
	 * @param collectedHits Equal or bigger array, to allow collecting the max number
	 * @return No. of collected hits
	 *
	 */
	public int collectHits(final MetaInternalAddHit[] collectedHits) {
		// Collect at most
		final int numHitsToCollect = Math.min(totalHits, collectedHits.length);

		// Cursors restart at the first column, and numRequests becomes the live row count for the
		// first pass.
		curRequestIndex = 0;
		nextHitIndex = 0;
		numRequests = hitsTable.length;

		int nextFilledRequestIndex = 0;
		boolean swapMode = false;
		for (int i = 0; i < numHitsToCollect; ++i) {
			// Each iteration takes column nextHitIndex of one row, so a full pass gives one hit
			// per live request before any request gives a second.
			collectedHits[i] = hitsTable[curRequestIndex][nextHitIndex].getAddHit();

			// Increment request
			if (hitsTable[curRequestIndex].length == nextHitIndex + 1) {
				// Swap arrays here
				swapMode = true;
			} else {
				++curRequestIndex;
			}

			// Once a row is exhausted, swapMode stays on for the rest of the pass. curRequestIndex
			// then trails nextFilledRequestIndex, and each later row is moved down into the
			// curRequestIndex slot, packing live rows to the front.
			++nextFilledRequestIndex;
			final boolean hasMoreRequests = nextFilledRequestIndex < numRequests;

			// Swap & move
			if (swapMode) {
				if (hasMoreRequests) {
					hitsTable[curRequestIndex] = hitsTable[nextFilledRequestIndex];
					hitsTable[nextFilledRequestIndex] = null;
				} else {
					hitsTable[curRequestIndex] = null;
				}
			}

			// At the end of a pass, nextFilledRequestIndex minus curRequestIndex is the number of
			// rows exhausted in it. Example: rows of lengths 1, 2, 2 lose one row in the first
			// pass, so numRequests falls from 3 to 2 and the second pass takes the two remaining
			// hits.
			if (!hasMoreRequests) {
				// Move to next hit
				numRequests -= nextFilledRequestIndex - curRequestIndex;
				nextFilledRequestIndex = 0;

				curRequestIndex = 0;
				++nextHitIndex;

				swapMode = false;
			}
		}

		// If the array fills first, the cursors are left mid-pass, and purgeUncollectedHits
		// depends on them.
		return numHitsToCollect;
	}

	/**
	 * Purges yielded hits data files.
	 * MUST be called, if the entire table wasn't emptied after collecting hits.
	 *
	 * @param droppedTinyKeys A multimap by service Id, of dropped uniqueIdentifier, tinyKey
	 * @return How many hits were purged
	 */
	public int purgeUncollectedHits(final Multimap<String, DroppedTinyKey> droppedTinyKeys, final Logger logger) {
		final StringBuilder logMessage = new StringBuilder();
		int purgeCount = 0;
		// Relies on the cursors left by collectHits; with the constructor's values, numRequests is
		// 0 and nothing is purged. Null slots are rows emptied or moved during compaction.
		for (int i = 0; i < numRequests; ++i) {
			if (hitsTable[i] == null) {
				continue;
			}

			// Rows before curRequestIndex already gave their hit at column nextHitIndex in the
			// interrupted pass, so they start one column later. The row at curRequestIndex and the
			// rows after it have not.
			for (int j = nextHitIndex + (i < curRequestIndex ? 1 : 0); j < hitsTable[i].length; ++j) {
				final MetaInternalAddHit addHit = hitsTable[i][j].getAddHit();
				final String hitFilePath = addHit.getFilePath();

				final File hitFile = new File(hitFilePath);

				// Log
				final KeyProto.PApplicationKey appKey = addHit.getApplicationKey();
				final KeyProto.PRawRequestKey rawRequestKey = addHit.getRequestKey();
				final AgentPid agentPid = new AgentPid(addHit.getAgent());

				String weakChecksum;
				// The checksum is only for the log line. If building it fails, the exception
				// message is logged in its place and the purge goes on.
				try {
					final KeyProto.PRequestKey requestKey = KeyUtil.createRequestKey(agentPid, appKey, rawRequestKey, true);
					weakChecksum = RequestKeyUtil.generateChecksum(requestKey, true);
				} catch (Exception e) {
					weakChecksum = e.getMessage();
				}

				logMessage.append("(")
					.append("PID: ").append(addHit.getAgent())
					.append(", timestamp: ").append(addHit.getHitTimestamp())
					.append(", file: ").append(hitFile.getName())
					.append(", weak checksum: ").append(weakChecksum)
					.append(") ");

				// Clean
				if (hitFile.exists()) {
					if (!FileUtils.deleteQuietly(hitFile)) {
						logger.error("Error deleting file: {}.", hitFilePath);
					}
				}

				// Tiny Key
				if (HitManager.isValidTinyKey(addHit.getTinyKey())) {
					// The dropped key is filed under its service id, together with a hash of the
					// request's unique identifier. Requests without an identifier are left out.
					final String uniqueIdentifier = HitIdentifiers.getRequestUniqueIdentifier(rawRequestKey, agentPid);
					if (uniqueIdentifier != null) {
						droppedTinyKeys.put(
								appKey.getServiceId(),
								DroppedTinyKey.of(UniversalHasher.hash(uniqueIdentifier), addHit.getTinyKey()));
					}
				}

				++purgeCount;
			}
		}

		// Log
		if (purgeCount > 0) {
			// Reported once per purge with the total count, not once per hit.
			ServiceManager.getInstance().getPlutoManager().reportSnapshotThrottled(purgeCount);

			logger.info("Purging {} uncollected snapshots: {}.", purgeCount, logMessage);
		}

		return purgeCount;
	}

	/**
	 * Map key for a raw request key, compared by its serialized bytes. isFirstSeen is left out of
	 * equals and hashCode, so createFromMap can clear it without changing the key's identity.
	 */
	public static class RequestKeyWrapper {
		private final byte[] requestKeyBytes;

		protected boolean isFirstSeen;
		private int cachedHashCode;
		private boolean didHashCodeCalculated;

		public RequestKeyWrapper(final KeyProto.PRawRequestKey requestKey) {
			this.requestKeyBytes = requestKey.toByteArray();

			this.isFirstSeen = false;
			this.cachedHashCode = 0;
			this.didHashCodeCalculated = false;
		}

		public void setFirstSeen(boolean isFirstSeen) {
			this.isFirstSeen = isFirstSeen;
		}

		public boolean isFirstSeen() {
			return isFirstSeen;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}

			if (!(obj instanceof RequestKeyWrapper)) {
				return false;
			}

			final RequestKeyWrapper objReqKey = (RequestKeyWrapper)obj;
			// Comparing the cached hashes rejects most mismatches before the full byte comparison.
			if (this.hashCode() != objReqKey.hashCode()) {
				return false;
			}

			return Arrays.equals(this.requestKeyBytes, objReqKey.requestKeyBytes);
		}

		@Override
		public int hashCode() {
			// Computed on first use and cached; this class never modifies requestKeyBytes.
			if (!didHashCodeCalculated) {
				this.cachedHashCode = Arrays.hashCode(this.requestKeyBytes);
				didHashCodeCalculated = true;
			}

			return cachedHashCode;
		}
	}

	/**
	 * Pairs a hit with its request key for sorting. The ranking map is static, so every comparison
	 * uses the map set by the latest prepareForComparison call. Without one, hits are ordered by
	 * timestamp alone.
	 */
	private static class AddHitDataWrapper implements Comparable<AddHitDataWrapper> {
		private static TObjectIntMap<String> agentsHits = null;

		private final RequestKeyWrapper requestKey;
		private final MetaInternalAddHit addHit;

		public AddHitDataWrapper(final RequestKeyWrapper requestKey, final MetaInternalAddHit addHit) {
			this.requestKey = requestKey;
			this.addHit = addHit;
		}

		protected RequestKeyWrapper getRequestKey() {
			return requestKey;
		}

		public MetaInternalAddHit getAddHit() {
			return addHit;
		}

		public static void prepareForComparison(final TObjectIntMap<String> agentsHits) {
			AddHitDataWrapper.agentsHits = agentsHits;
		}

		@Override
		public int compareTo(final AddHitDataWrapper other) {
			if (agentsHits != null) {
				final int numFirstAgentHits = agentsHits.get(this.addHit.getAgent());
				final int numSecondAgentHits = agentsHits.get(other.addHit.getAgent());

				if (numFirstAgentHits != numSecondAgentHits) {
					// Hits whose agent has fewer total hits sort first; ties fall back to
					// ascending timestamp.
					return numFirstAgentHits - numSecondAgentHits;
				}
			}

			return Long.compare(this.addHit.getHitTimestamp(), other.addHit.getHitTimestamp());
		}
	}

	// Holds MetaInternalAddHit, serves for collection and cleanup
	public static class MetaInternalAddHit {
		private final KeyProto.PApplicationKey applicationKey;
		private final KeyProto.PRawRequestKey requestKey;
		private final String agent;
		private final String filePath;
		private final long hitTimestamp;
		private final long tinyKey;

		private final String addHitFilePath;

		private MetaInternalAddHit(final KeyProto.PApplicationKey applicationKey,
								   final KeyProto.PRawRequestKey requestKey,
								   final String agent,
								   final String filePath,
								   final long hitTimestamp,
								   final long tinyKey,
								   final String addHitFilePath) {
			this.applicationKey = applicationKey;
			this.requestKey = requestKey;
			this.agent = agent;
			this.filePath = filePath;
			this.hitTimestamp = hitTimestamp;
			this.tinyKey = tinyKey;

			this.addHitFilePath = addHitFilePath;
		}

		KeyProto.PApplicationKey getApplicationKey() {
			return applicationKey;
		}

		KeyProto.PRawRequestKey getRequestKey() {
			return requestKey;
		}

		long getHitTimestamp() {
			return hitTimestamp;
		}

		String getAgent() {
			return agent;
		}

		String getFilePath() {
			return filePath;
		}

		long getTinyKey() {
			return tinyKey;
		}

		String getAddHitFilePath() {
			return addHitFilePath;
		}

		/**
		 * Copies the fields of the protobuf hit and keeps addHitFilePath alongside them.
		 * purgeUncollectedHits deletes filePath, not this path.
		 */
		public static MetaInternalAddHit from(final AgentProto.PInternalAddHit internalAddHitData,
											  	  final String addHitFilePath) {
			final MetaInternalAddHit metaInternalAddHit = new MetaInternalAddHit(
					internalAddHitData.getApplicationKey(),
					internalAddHitData.getRequestKey(),
					internalAddHitData.getAgent(),
					internalAddHitData.getFilePath(),
					internalAddHitData.getHitTimestamp(),
					internalAddHitData.getTinyKey(),
					addHitFilePath);

			return metaInternalAddHit;
		}
	}

	// Holds a 'dropped tiny key', dropped within the purging of uncollected hits
	public static class DroppedTinyKey {
		/**
		 * Holds the UniversalHasher hash of the request's unique identifier, not the identifier
		 * itself.
		 */
		public final long uniqueIdentifier;
		public final long tinyKey;

		private DroppedTinyKey(final long uniqueIdentifier, final long tinyKey) {
			this.uniqueIdentifier = uniqueIdentifier;
			this.tinyKey = tinyKey;
		}

		static DroppedTinyKey of(final long uniqueIdentifier, final long tinyKey) {
			return new DroppedTinyKey(uniqueIdentifier, tinyKey);
		}
	}
}
