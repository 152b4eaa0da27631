/*
 * Aggregates the view-hit count for one view metric on one agent. Values are summed because the
 * type is fixed to COUNT. The name tokens are the shared agent identity plus the metric name;
 * ViewsPlutoDataCollector passes the spec's internal name as that metric name.
 */
package com.welbezo.bugtale.service.pluto.collectors.aggregators;

import com.welbezo.bugtale.service.pluto.client.PlutoMetricPattern;
import com.welbezo.bugtale.service.pluto.client.PlutoTokenMap;
import com.welbezo.common.messages.MetricProto.PMetricType;

public class ViewsPlutoValuesAggregator extends CommonPlutoValuesAggregator {
    private final String metricName;

    public ViewsPlutoValuesAggregator(String serviceId, String pattern, String machineName, long agentPid, String agentName, String deploymentName,
                                      String metricName) {
        super(serviceId, pattern, machineName, agentPid, agentName, deploymentName);
        this.metricName = metricName;
    }

    @Override
    protected PMetricType getType() {
        return PMetricType.COUNT;
    }

    @Override
    protected PlutoTokenMap getNameTokens() {
        // Agent and deployment names go through the parent's nonEmpty fallbacks; machine name is
        // passed as given.
        return PlutoMetricPattern.buildViewTokenMap(serviceId, agentPid, safeAgentName(),
                machineName, safeDeploymentName(), metricName);
    }
}
