/*
 * Turns custom metric entries in agent stats into Pluto data. It walks each agent's metric clients
 * and keeps those that pass relevantMetricClient. For each metric it resolves the metric and
 * context metadata by index and splits the entry point name into class, method and descriptor. It
 * then builds and fills one aggregator per metric. The shared generatePlutoData step turns these
 * aggregators into the result. Subclasses change which clients count, how metric names are chosen
 * and the label used in logs.
 */
package com.welbezo.bugtale.service.pluto.collectors;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.pluto.PlutoFace;
import com.welbezo.bugtale.service.pluto.collectors.aggregators.MetricsPlutoValuesAggregator;
import com.welbezo.bugtale.service.pluto.collectors.aggregators.PlutoValuesAggregator;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.util.pluto.PlutoMetricsFormat;
import com.welbezo.common.messages.MetricProto.PMetric;
import com.welbezo.common.messages.MetricProto.PMetricContextMetadata;
import com.welbezo.common.messages.MetricProto.PMetricMetadata;
import com.welbezo.common.messages.MetricProto.PMetrics;
import com.welbezo.common.messages.MetricProto.PMetricsMetadatas;
import com.welbezo.common.messages.StatsProto.PAgentStats;
import com.welbezo.common.messages.StatsProto.PMetricStats;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.string.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CustomMetricsPlutoDataCollector extends PlutoDataCollector {

	/**
	 * Separator inside the entry point name; see the split below.
	 */
	private static final String ENTRY_POINT_FULL_NAME_DELIMITER = "#";
	/**
	 * A limit of three keeps any further '#' inside the descriptor part instead of splitting it
	 * again.
	 */
	private static final int ENTRY_POINT_FULL_NAME_DELIMITER_LIMIT = 3;
	
	private final PlutoFace parentFace;
	
	public CustomMetricsPlutoDataCollector(PlutoFace parentFace) {
		this.parentFace = parentFace;
	}
	
	@Override
	public String getPattern() {
		// A stored pattern that passes StringUtil.isSafe overrides the parent face's current
		// metrics format.
		if (StringUtil.isSafe(pattern)) {
			return pattern;
		}
		PlutoMetricsFormat metricsFormat = parentFace.currentMetricsFormat();
		if (metricsFormat != null) {
			return metricsFormat.getCustom();
		}
		// With no pattern, doCollectData logs a warning and returns an empty list.
		return null;
	}

	@Override
	protected List<PlutoData> doCollectData(Collection<PAgentStats> agentStatsList, AgentInfo agentInfo) {
		// The pattern is read once, so every aggregator in this run gets the same value even if
		// setPattern runs concurrently.
		String pattern = getPattern();
		if (Strings.isNullOrEmpty(pattern)) {
			logger.warn("Cannot collect custom metrics data to publish: Missing custom metrics pattern.");
			return Collections.emptyList();
		}
		
		int errorsCount = 0;
		int clientsCount = 0;

		// Metrics are not merged here: each metric gets its own aggregator, so two equal metrics
		// from two agents give two entries.
		List<PlutoValuesAggregator> valuesAggregators = Lists.newArrayList();
		for (PAgentStats agentStats : agentStatsList) {
			PMetricStats metricStats = agentStats.getMetricStats();
			for (PMetrics client : metricStats.getClientsList()) {
				if (!relevantMetricClient(client)) {
					continue;
				}
				clientsCount++;
				// Independent clients carry their own metadata tables, while the others index into
				// the agent-wide tables in the metric stats.
				PMetricsMetadatas metadatas = client.getIndependent() ? client.getMetadatas() : metricStats.getMetadatas();
				for (PMetric metric:  client.getMetricsList()) {
					PMetricMetadata metricMetadata = metadatas.getMetricMetadatas(metric.getMetricMetadataIndex());
					PMetricContextMetadata contextMetadata = metadatas.getContextMetadatas(metric.getContextMetadataIndex());
					
					String metricName = getMetricName(metricMetadata);
					String entryPointFullQualifiedName = contextMetadata.getName().getPlainName();
					// A missing name counts as an error and skips only this metric. In the entry
					// points subclass, an unmapped name comes back as null.
					if (Strings.isNullOrEmpty(metricName) || Strings.isNullOrEmpty(entryPointFullQualifiedName)) {
						errorsCount++;
						continue;
					}
					String entryPointFullName = JavaUtil.toSimpleClassName(entryPointFullQualifiedName);
					String entryPointMethodName = "";
					String entryPointMethodDesc = "";
					
					// Entry point full name is "class#method#descriptor"
					String[] splittedEntryPoint = entryPointFullName.split(ENTRY_POINT_FULL_NAME_DELIMITER,
						ENTRY_POINT_FULL_NAME_DELIMITER_LIMIT);
					
					String entryPointClassName = splittedEntryPoint[0];
					// Example: "B#run#()V" gives class "B", method "run", descriptor "()V".
					// "B#run" splits into only two parts, so method and descriptor stay "".
					// "B#run#(I)#x" keeps "(I)#x" as the descriptor.
					if (splittedEntryPoint.length == ENTRY_POINT_FULL_NAME_DELIMITER_LIMIT) {
						entryPointMethodName = splittedEntryPoint[1];
						entryPointMethodDesc = splittedEntryPoint[2];
					}
					
					MetricsPlutoValuesAggregator valuesAggregator = new MetricsPlutoValuesAggregator(
							agentInfo.serviceId,
							pattern,
							agentInfo.machineName,
							agentInfo.agentPid.getRawPid(),
							agentInfo.agentName,
							agentInfo.deploymentName,
							metricName,
							entryPointClassName,
							entryPointMethodName,
							entryPointMethodDesc,
							metric.getType());
					valuesAggregator.aggregate(metric);
					valuesAggregators.add(valuesAggregator);
				}
			}
		}
		
		// The warning reports how many metrics were skipped, against the counted clients and the
		// agent-stats count.
		if (errorsCount > 0) {
			logger.warn("Skipped collecting data for {} metrics for {} clients, {} agents ({}).",
				errorsCount, clientsCount, agentStatsList.size(), getMetricCollectorLogContext());
		}
		
		return generatePlutoData(valuesAggregators);
	}

	protected String getMetricCollectorLogContext() {
		return "Custom Metrics";
	}
	
	/**
	 * By default the internal framework's clients are excluded; EntryPointsPlutoDataCollector
	 * inverts this test to select only them.
	 */
	protected boolean relevantMetricClient(PMetrics client) { return !client.getFrameworkId().equals("takipi-internal"); }

	/**
	 * The default uses the metadata name as is; subclasses may map it and return null to reject a
	 * metric.
	 */
	protected String getMetricName(PMetricMetadata metricMetadata) { return metricMetadata.getName().getPlainName(); }
}
