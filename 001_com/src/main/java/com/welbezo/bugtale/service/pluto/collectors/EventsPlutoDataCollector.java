/*
 * Builds one events aggregator per request hit stats entry across all given agent stats. The
 * shared base filtering resolves each entry to its request data, skipping and counting the
 * unusable ones. The entry's class, method and entry point names are resolved next. The event type
 * and name, link key, labels and infra label are then derived and passed to the aggregator with
 * the total hit count. Skip counts are summed and logged once at the end.
 */
package com.welbezo.bugtale.service.pluto.collectors;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.pluto.collectors.aggregators.EventsPlutoValuesAggregator;
import com.welbezo.bugtale.service.pluto.collectors.aggregators.PlutoValuesAggregator;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.util.shortkey.ShortKeyBase64;
import com.welbezo.common.messages.PlutoProto.PRequestDataForPluto;
import com.welbezo.common.messages.StatsProto.PAgentStats;
import com.welbezo.common.messages.StatsProto.PRequestHitStats;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.string.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class EventsPlutoDataCollector extends RequestsPlutoDataCollector {

	/**
	 * Prefix of the path built when no encoded tiny key is available.
	 */
	private static final String FALLBACK_TINY_KEY_PREFIX = "s/";
		
	@Override
	protected List<PlutoData> doCollectData(Collection<PAgentStats> allAgentStats, AgentInfo agentInfo) {
		
		List<PlutoValuesAggregator> eventsValuesAggregators = Lists.newArrayList();
		// One counters object is shared by every hit stats entry of this run, so the log reports
		// run-wide totals.
		HitStatsCollectionCounters hitCollectionCounters = new HitStatsCollectionCounters();
		
		for (PAgentStats agentStats: allAgentStats) {
			for (PRequestHitStats hitStats: agentStats.getHitStats().getRequestHitStatsList()) {
				// Catching per entry means one bad entry is counted under other errors and does
				// not abort the rest of the run.
				try {
					addHitStats(agentInfo, hitStats, hitCollectionCounters, eventsValuesAggregators);
				} catch (Exception e) {
					hitCollectionCounters.skippedWithExceptions++;
				}
			}
		}
		
		// totalHitStats is not part of the sum; it is the total the skipped count is reported
		// against.
		int totalSkipped = hitCollectionCounters.nonReadyRequestKeys + hitCollectionCounters.requestKeyErrors +
				hitCollectionCounters.missingRequestDatas + hitCollectionCounters.desanitizeErrors +
				hitCollectionCounters.archivedRequestsHits +
				hitCollectionCounters.skippedWithExceptions;
		
		if (totalSkipped > 0) {
			logger.info("Skipped collecting {} event metrics out of {} total for {} agents " +
					"(incomplete event keys: {}; event key errors: {}; incomplete event datas: {}; desanitation errors: {}; " +
					"archived events: {}; other errors: {}).",
					totalSkipped, hitCollectionCounters.totalHitStats, allAgentStats.size(),
					hitCollectionCounters.nonReadyRequestKeys, hitCollectionCounters.requestKeyErrors,
					hitCollectionCounters.missingRequestDatas, hitCollectionCounters.desanitizeErrors,
					hitCollectionCounters.archivedRequestsHits,
					hitCollectionCounters.skippedWithExceptions);
			
		}
		
		return generatePlutoData(eventsValuesAggregators);
	}
	
	@Override
	protected String getCollectorLoggingContext() { return "single event"; }

	private void addHitStats(AgentInfo agentInfo, PRequestHitStats hitStats 
			, HitStatsCollectionCounters hitStatsCollectionCounters, List<PlutoValuesAggregator> hitStatsValuesAggregators) {
		
		// A null here was already counted by the base class under its skip reason.
		PRequestDataForPluto requestData = getRequestDataForPluto(agentInfo, hitStats, hitStatsCollectionCounters);
		if (requestData == null) {
			return;
		}

		// Missing names come back as the literal "null" placeholder, and the entry is still
		// published with them.
		RequestUnsanitizedData requestUnsanitizedData = 
				getRequestUnsanitizedData(requestData, hitStatsCollectionCounters);
		
		String eventType = extractEventType(requestData);
		String eventName = extractEventName(requestData);
		String className = JavaUtil.toSimpleClassName(requestUnsanitizedData.className);
		String entryPointClassName = JavaUtil.toSimpleClassName(requestUnsanitizedData.entryPointClassName);
		String tinyUrlKey = extractEncodedTinyKey(requestData);
		String firstDeploymentName = requestData.getFirstDeployment().getDeploymentName();
		String firstSeen = requestData.getFirstSeen();
		
		// The labels are copied so they can be sorted and edited, since protobuf repeated fields
		// are unmodifiable. A case-insensitive sort keeps the joined string in a stable order.
		List<String> labelsList = Lists.newArrayList(requestData.getLabelsList());
		Collections.sort(labelsList, String.CASE_INSENSITIVE_ORDER);
		
		// Labels ending in ".infra" are dropped; the first one's prefix becomes the infra label
		ListIterator<String> labelsIterator = labelsList.listIterator();
		// Example: labels "web-app", "Db.infra" and "api.infra" sort to "api.infra", "Db.infra",
		// "web-app". The result is infraLabel "api" and labelNames "web_app".
		String infraLabel = "null";
		while (labelsIterator.hasNext()) {
			String currentLabel = labelsIterator.next();
			if (currentLabel.endsWith(".infra")) {
				if (infraLabel.equals("null")) {
					// A label of just ".infra" gives an empty prefix, so infraLabel stays "null"
					// and a later infra label can still set it.
					String infraPrefix = currentLabel.split("\\.")[0];
					if (!Strings.isNullOrEmpty(infraPrefix)) {
						infraLabel = infraPrefix;
					}
				}
				labelsIterator.remove();
				continue;
			}
			// Hyphens become underscores because "-" is the separator used to join the labels
			// below.
			labelsIterator.set(currentLabel.replace("-", "_"));
		}
		
		String labelNames = StringUtil.join("-", labelsList);
				
		String jiraIssueKey = requestData.getJiraIssueKey();
		// The pack's oldest request id is preferred when present, so every event of a pack reports
		// the same id.
		int requestId = requestData.hasPackOldestRequestId() ? 
				requestData.getPackOldestRequestId() : requestData.getRequestId();
		EventsPlutoValuesAggregator valuesAggregator = new EventsPlutoValuesAggregator(agentInfo.serviceId,
				getPattern(), agentInfo.machineName, agentInfo.agentPid.getRawPid(), agentInfo.agentName,
				agentInfo.deploymentName, className, requestUnsanitizedData.methodName, eventName, eventType,
				entryPointClassName, requestUnsanitizedData.entryPointMethodName,
				tinyUrlKey, firstDeploymentName, labelNames, infraLabel,
				jiraIssueKey, firstSeen, requestId);
		// Each aggregator holds a single value, the entry's total hit count.
		valuesAggregator.addValue(hitStats.getTotalHitCount());
		hitStatsValuesAggregators.add(valuesAggregator);
	}

	/**
	 * Types not listed give null.
	 */
	private String extractEventType(PRequestDataForPluto requestData) {
		
		switch (requestData.getType()) {
		case RRT_CAUGHT: return "caught_exception";
		case RRT_UNCAUGHT: return "uncaught_exception";
		case RRT_SWALLOWED: return "swallowed_exception";
		case RRT_WARNING: return "log_warning";
		case RRT_ERROR: return "log_error";
		case RRT_HTTP: return "http_error";
		case RRT_CHRONOS: return "timer";
		case RRT_APOLLO: return "custom";
		case RRT_APPD: return "appd";
		case RRT_NEWRELIC: return "newrelic";
		default: return null;
		}
	}

	/**
	 * Exception types report the error's simple class name, custom events report the raw error
	 * text, and the other listed types reuse their type string. Unknown types are logged and give
	 * null.
	 */
	private String extractEventName(PRequestDataForPluto requestData) {
		
		switch (requestData.getType()) {
		case RRT_CAUGHT:
		case RRT_UNCAUGHT:
		case RRT_SWALLOWED: {
			String error = requestData.getError();
			if (!Strings.isNullOrEmpty(error)) {
				return JavaUtil.toSimpleClassName(error);
			}
			else {
				return null;
			}
		}
		case RRT_WARNING:
		case RRT_ERROR:
		case RRT_HTTP:
		case RRT_CHRONOS:
		case RRT_APPD: 
		case RRT_NEWRELIC: return extractEventType(requestData);
		case RRT_APOLLO: return requestData.getError();
		default: logger.error("Unsupported type " + requestData.getType()); return null;
		}
	}
	
	/**
	 * A tiny key of 0 counts as absent. An empty encoded key from the manager also falls through
	 * to the fallback path.
	 */
	private String extractEncodedTinyKey(PRequestDataForPluto requestData) {
		
		if (requestData.hasTinyKey() && requestData.getTinyKey() != 0) {
			String encodedTinyKey = requestsDataManager.getEncodedTinyKey(requestData.getServiceId(), requestData.getTinyKey());
			if (!Strings.isNullOrEmpty(encodedTinyKey)) {
				return encodedTinyKey;
			}
		}

		return buildFallbackTinyKeyUrl(requestData.getServiceId(), requestData.getRequestId());
	}

	/**
	 * Example: service "S1" and request 42 give "S1#42". Those bytes, in the platform default
	 * charset, are encoded with ShortKeyBase64 and prefixed with "s/".
	 */
	private String buildFallbackTinyKeyUrl(String serviceId, int requestId) {
		
		String serviceRequest = serviceId + "#" + requestId;
		byte[] serviceRequestBytes = serviceRequest.getBytes();
		String encodedServiceRequest = ShortKeyBase64.encode(serviceRequestBytes);
		String serviceRequestPath = FALLBACK_TINY_KEY_PREFIX + encodedServiceRequest;
		return serviceRequestPath;
	}

}
