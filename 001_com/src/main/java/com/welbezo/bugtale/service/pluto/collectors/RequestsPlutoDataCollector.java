/*
 * Shared steps for collectors that publish request hit stats. getRequestDataForPluto runs one
 * entry through a chain of checks, counting each skip reason in a counters object the caller keeps
 * for the whole run. getRequestUnsanitizedData resolves class and method names for the event and
 * its entry point, using plain values when present and the converter otherwise.
 */
package com.welbezo.bugtale.service.pluto.collectors;

import com.google.common.base.Strings;
import com.welbezo.bugtale.service.pluto.PlutoRequestsDataManager;
import com.welbezo.bugtale.service.util.KeyUtil;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.messages.PlutoProto.PRequestDataForPluto;
import com.welbezo.common.messages.StatsProto.PRequestHitStats;
import com.welbezo.common.util.string.SimpleStringConverter;

public abstract class RequestsPlutoDataCollector extends PlutoDataCollector {

	/**
	 * totalHitStats counts every entry seen, and the other fields count why entries were skipped
	 * or left incomplete.
	 */
	static class HitStatsCollectionCounters {
		public int nonReadyRequestKeys;
		public int requestKeyErrors;
		public int missingRequestDatas;
		public int totalHitStats;
		public int skippedWithExceptions;
		public int desanitizeErrors;
		public int archivedRequestsHits;
	}

	/**
	 * Unresolved fields hold the literal string "null", and hasNullValues checks for that string,
	 * not for Java null.
	 */
	protected static class RequestUnsanitizedData {
		String className;
		String methodName;
		String entryPointClassName;
		String entryPointMethodName = "null";
		
		public RequestUnsanitizedData() {
			this.className = this.methodName = this.entryPointClassName = this.entryPointMethodName = "null";
		}
		
		public boolean hasNullValues() {
			return  className.equals("null") ||
					methodName.equals("null") ||
					entryPointClassName.equals("null") ||
					entryPointMethodName.equals("null");
		}
	}
	
	protected final PlutoRequestsDataManager requestsDataManager = PlutoRequestsDataManager.getInstance();

	
	protected boolean isZeroHitCount(PRequestHitStats hitStats) {
		return hitStats.getTotalHitCount() == 0;
	}

	protected abstract String getCollectorLoggingContext();
	
	protected PRequestDataForPluto getRequestDataForPluto(AgentInfo agentInfo,
			PRequestHitStats hitStats, HitStatsCollectionCounters hitCollectionCounters) {
		
		// Counted before any check, so it stays the total even for entries skipped later.
		hitCollectionCounters.totalHitStats++;
		
		// Zero-hit entries return null without raising any skip counter, so they do not appear in
		// the skipped total.
		if (shouldPreventZeroReports() && isZeroHitCount(hitStats)) {
			return null;
		}

		KeyProto.PRawRequestKey rawRequestKey = hitStats.getRawRequestKey();
		KeyProto.PRequestKey requestKey;
		// A failure to build the key is logged and counted, while a null key is counted separately
		// as not ready yet.
		try {
			requestKey = KeyUtil.createRequestKey(agentInfo.agentPid,
					agentInfo.appKey, rawRequestKey, false);
		} catch (Exception e) {
			logger.error("Unable to create event key for {} metric publishing ({}: {}).",
					getCollectorLoggingContext(), e.getClass().getSimpleName(), e.getMessage());
			hitCollectionCounters.requestKeyErrors++;
			return null;
		}
		if (requestKey == null) {
			hitCollectionCounters.nonReadyRequestKeys++;
			return null;
		}

		// Archived requests are rejected before their request data is looked up.
		if (requestsDataManager.isRequestArchived(agentInfo.serviceId, requestKey)) {
			hitCollectionCounters.archivedRequestsHits++;
			return null;
		}
		
		PRequestDataForPluto requestData = requestsDataManager.get(agentInfo.serviceId, requestKey,
				agentInfo.machineName, agentInfo.agentName, agentInfo.deploymentName);
		if (requestData == null) {
			hitCollectionCounters.missingRequestDatas++;
			return null;
		}
		return requestData;
	}
	
	protected RequestUnsanitizedData getRequestUnsanitizedData(PRequestDataForPluto requestData,
			HitStatsCollectionCounters hitStatsCollectionCounters) {
		
		RequestUnsanitizedData requestUnsanitizedData = new RequestUnsanitizedData();

		String className, methodName;
		// Plain location values are used directly; otherwise the converter maps them. The special
		// prefix is removed before conversion for the location method but not for the entry point
		// method.
		if (requestData.hasLocationO()) {
			className = requestData.getLocationO().getClassName();
			methodName = cleanMethodSpecialPrefix(requestData.getLocationO().getMethodName());
		}
		else {
			SimpleStringConverter requestDataU2OConverter =
					requestsDataManager.getRequestDataU2OConverter();
			className = requestDataU2OConverter.convertClassName(requestData.getLocation().getClassName());
			String prefixFreeMethodName = cleanMethodSpecialPrefix(requestData.getLocation().getMethodName());
			methodName = requestDataU2OConverter.convertMethodName(prefixFreeMethodName);
		}
		
		String entryPointClassName, entryPointMethodName;
		if (requestData.hasContextO()) {
			entryPointClassName = requestData.getContextO().getClassName();
			entryPointMethodName = requestData.getContextO().getMethodName();
		}
		else {
			SimpleStringConverter requestDataU2OConverter =
					requestsDataManager.getRequestDataU2OConverter();
			entryPointClassName =
					requestDataU2OConverter.convertClassName(requestData.getContext().getClassName());
			entryPointMethodName =
					requestDataU2OConverter.convertMethodName(requestData.getContext().getMethodName());
		}
		
		// Only non-empty values replace the "null" placeholders.
		if (!Strings.isNullOrEmpty(className)) {
			requestUnsanitizedData.className = className;
		}
		if (!Strings.isNullOrEmpty(methodName)) {
			requestUnsanitizedData.methodName = methodName;
		}
		if (!Strings.isNullOrEmpty(entryPointClassName)) {
			requestUnsanitizedData.entryPointClassName = entryPointClassName;
		}
		if (!Strings.isNullOrEmpty(entryPointMethodName)) {
			requestUnsanitizedData.entryPointMethodName = entryPointMethodName;
		}
		
		// An incomplete result is counted but still returned, so callers publish it with
		// placeholders.
		if (requestUnsanitizedData.hasNullValues()) {
			hitStatsCollectionCounters.desanitizeErrors++;
		}
		
		return requestUnsanitizedData;
	}
	
	private static String cleanMethodSpecialPrefix(String methodName) {
		// The pattern has no regex metacharacters, so every literal occurrence is removed,
		// wherever it appears in the name.
		return methodName.replaceAll("#!LIVE_NAMER!!!:P_", "");
	}
}
