/*
 * Base for collectors that turn agent stats into Pluto data. collectData wraps each subclass's
 * doCollectData so that a failure is logged and gives an empty list. generatePlutoData turns the
 * subclass's aggregators into results, dropping non-positive ones while zero-prevention is on. The
 * pattern field is shared state that subclasses read when building aggregators.
 */
package com.welbezo.bugtale.service.pluto.collectors;

import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.pluto.collectors.aggregators.PlutoValuesAggregator;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.common.messages.KeyProto.PApplicationKey;
import com.welbezo.common.messages.StatsProto.PAgentStats;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.hash.UniversalHasher;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PlutoDataCollector {
 
	/**
	 * Identity of one agent taken from a single agent stats message and a machine name and hash
	 * pair. The agent and deployment hashes are UniversalHasher longs in decimal text.
	 */
	static public class AgentInfo {
		public final String serviceId;
		public final String machineName;
		public final String machineHash;
		public final AgentPid agentPid;
		public final String agentName;
		public final String agentHash;
		public final String deploymentName;
		public final String deploymentHash;
		public final PApplicationKey appKey;
		
		public AgentInfo(PAgentStats agentStats, Pair<String,String> machineNameAndHash) {
			this.serviceId = agentStats.getAppKey().getServiceId();
			this.machineName = machineNameAndHash.getFirst();
			this.machineHash = machineNameAndHash.getSecond();
			this.agentPid = new AgentPid(agentStats.getAgentPid());
			this.agentName = agentStats.getAgentName();
			this.agentHash = Long.toString(UniversalHasher.hash(agentName));
			this.deploymentName = agentStats.getDeploymentName();
			this.deploymentHash = Long.toString(UniversalHasher.hash(deploymentName));
			this.appKey = agentStats.getAppKey();
		}
	}
	
	static protected final Logger logger = LoggerFactory.getLogger(PlutoDataCollector.class);
	
	/**
	 * Volatile so that a setPattern from another thread is seen by a later collection run.
	 */
	protected volatile String pattern;
	
	public String getPattern() { return pattern; }
	
	public void setPattern(String pattern) { this.pattern = pattern; }
	
	protected abstract List<PlutoData> doCollectData(Collection<PAgentStats> allAgentStats, AgentInfo agentInfo);
	
	/**
	 * Callers never see exceptions from doCollectData: any failure is logged and answered with a
	 * new empty mutable list.
	 */
	public List<PlutoData> collectData(Collection<PAgentStats> allAgentStats, AgentInfo agentInfo) {
		try {
			return doCollectData(allAgentStats, agentInfo);
		} catch (Exception e) {
			logger.error("Metrics data collection failed." , e);
			return Lists.newArrayList();
		}
	}
	
	/**
	 * Zero-prevention is on by default; it makes generatePlutoData drop non-positive aggregators
	 * and makes the request collectors skip zero-hit entries.
	 */
	protected boolean shouldPreventZeroReports() { return true; }
	
	protected List<PlutoData> generatePlutoData(Collection<PlutoValuesAggregator> valuesAggregators) {
		
		List<PlutoData> result = Lists.newArrayList();
		for(PlutoValuesAggregator valuesAggregator : valuesAggregators) {
			if (shouldPreventZeroReports() && !valuesAggregator.isPositive()) {
				continue;
			}
			
			PlutoData aggregatedPlutoData = valuesAggregator.createPlutoData();
			// An aggregator may give no data, and such entries are left out.
			if (aggregatedPlutoData != null) {
				result.add(aggregatedPlutoData);
			}
		}
		return result;
	}
}
