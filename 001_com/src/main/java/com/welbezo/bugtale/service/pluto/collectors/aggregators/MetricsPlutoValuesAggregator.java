/*
 * Aggregates one user metric for one agent and entry point. aggregate reads, from each incoming
 * PMetric, the value field that matches that metric's own type and adds it. The reduction applied
 * later is chosen by the metricType given to the constructor, through getType. The two types are
 * separate inputs, so the field read and the reduction applied are chosen independently. The
 * metric name tokens come from the shared agent identity plus the metric name and the entry point
 * class, method and descriptor.
 */
package com.welbezo.bugtale.service.pluto.collectors.aggregators;

import com.welbezo.bugtale.service.pluto.client.PlutoMetricPattern;
import com.welbezo.bugtale.service.pluto.client.PlutoTokenMap;
import com.welbezo.common.messages.MetricProto.PMetric;
import com.welbezo.common.messages.MetricProto.PMetricType;

public class MetricsPlutoValuesAggregator extends CommonPlutoValuesAggregator {
    protected final String metricName;
    protected final String entryPointClassName;
    protected final String entryPointMethodName;
    protected final String entryPointMethodDesc;
    private final PMetricType metricType;

    public MetricsPlutoValuesAggregator(String serviceId, String pattern, String machineName, long agentPid, String agentName, String deploymentName,
                                        String metricName, String entryPointClassName, String entryPointMethodName, String entryPointMethodDesc, PMetricType metricType) {
        super(serviceId, pattern, machineName, agentPid, agentName, deploymentName);
        this.metricName = metricName;
        this.metricType = metricType;
        this.entryPointClassName = entryPointClassName;
        this.entryPointMethodName = entryPointMethodName;
        this.entryPointMethodDesc = entryPointMethodDesc;
    }

    @Override
    protected PMetricType getType() {
        // Drives how PlutoValuesAggregator reduces the collected values, e.g. SUM adds them and
        // MIN keeps the smallest.
        return metricType;
    }

    @Override
    protected PlutoTokenMap getNameTokens() {
        return PlutoMetricPattern.buildMetricsTokenMap(serviceId, agentPid, safeAgentName(),
                machineName, safeDeploymentName(), metricName, entryPointClassName, entryPointMethodName, entryPointMethodDesc);
    }

    /**
     * Dispatches on the incoming metric's own type, not on metricType. A metric whose type has no
     * case here adds nothing.
     */
    public void aggregate(PMetric metric) {
        switch (metric.getType()) {
            case MIN:
                addValue(metric.getMinValue());
                break;
            case MAX:
                addValue(metric.getMaxValue());
                break;
            case COUNT:
                addValue(metric.getCountValue());
                break;
            case LATEST:
                addValue(metric.getLatestValue());
                break;
            case SUM:
                addValue(metric.getSumValue());
                break;
            case AVERAGE:
                // An average is added as its total, weighted by its weight, so the reduction
                // divides summed totals by summed weights. For example, (10, 2) and (20, 3) give
                // 30 / 5 = 6.
                addValue(metric.getAverageValue().getTotal(), metric.getAverageValue().getWeight());
                break;
            case ABSOLUTE_GAUGE:
                addValue(metric.getAbsoluteGaugeValue());
                break;
            case ADJUSTABLE_GAUGE:
                addValue(metric.getAdjustableGaugeValue());
                break;
        }
    }
}
