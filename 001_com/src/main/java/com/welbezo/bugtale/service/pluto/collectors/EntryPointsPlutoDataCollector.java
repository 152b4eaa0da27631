/*
 * Reuses the custom metrics pipeline for entry point metrics. It keeps only clients of the
 * internal framework and renames their metric names to a fixed set of entry-point names, with its
 * own log context.
 */
package com.welbezo.bugtale.service.pluto.collectors;

import com.google.common.collect.ImmutableMap;
import com.welbezo.bugtale.service.pluto.PlutoFace;
import com.welbezo.common.messages.MetricProto.PMetricMetadata;
import com.welbezo.common.messages.MetricProto.PMetrics;

public class EntryPointsPlutoDataCollector extends CustomMetricsPlutoDataCollector {

	/**
	 * Context and method-context metrics map onto the same four output names, so both kinds report
	 * as, for example, entry_point_total_calls.
	 */
	private static final ImmutableMap<String, String> ENTRY_POINT_METRICS_NAMES_MAP;
	
	static {
		ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
		
		ENTRY_POINT_METRICS_NAMES_MAP = builder
			.put("takipiContextCalls", "entry_point_total_calls")
			.put("takipiContextFailures", "entry_point_failed_calls")
			.put("takipiContextTotalTime", "entry_point_total_runtime")
			.put("takipiContextAvgTime", "entry_point_average_runtime")
			.put("takipiMethodContextCalls", "entry_point_total_calls")
			.put("takipiMethodContextFailures", "entry_point_failed_calls")
			.put("takipiMethodContextTotalTime", "entry_point_total_runtime")
			.put("takipiMethodContextAvgTime", "entry_point_average_runtime")
			.build();
	}
	
	public EntryPointsPlutoDataCollector(PlutoFace parentFace) {
		super(parentFace);
	}

	@Override
	protected String getMetricCollectorLogContext() {
		return "Entry Points";
	}

	@Override
	protected boolean relevantMetricClient(PMetrics client) { return client.getFrameworkId().equals("takipi-internal"); }

	@Override
	protected String getMetricName(PMetricMetadata metricMetadata) {
		// ImmutableMap.get returns null for a name not in the map, and the parent then counts that
		// metric as an error and skips it.
		return ENTRY_POINT_METRICS_NAMES_MAP.get(metricMetadata.getName().getPlainName());
	}
}
