/*
 * Counts event occurrences for one event on one agent. Every added value is summed, because the
 * type is fixed to COUNT. The metric name tokens combine the shared agent identity with event
 * details: class, method, name, type, entry point, tiny URL key, first deployment, labels, infra
 * label, issue key, first-seen value and event id. Agent and deployment names pass through the
 * parent's nonEmpty fallbacks, while machine name and the other fields go to buildEventTokenMap as
 * given.
 */
package com.welbezo.bugtale.service.pluto.collectors.aggregators;

import com.welbezo.bugtale.service.pluto.client.PlutoMetricPattern;
import com.welbezo.bugtale.service.pluto.client.PlutoTokenMap;
import com.welbezo.common.messages.MetricProto.PMetricType;

public class EventsPlutoValuesAggregator extends CommonPlutoValuesAggregator {
    private final String className;
    private final String methodName;
    private final String eventName;
    private final String eventType;
    private final String entryPointClassName;
    private final String entryPointMethodName;
    private final String tinyUrlKey;
    private final String firstDeploymentName;
    private final String labelNames;
    private final String infraLabel;
    private final String jiraIssueKey;
    private final String firstSeen;
    private final int eventId;

    public EventsPlutoValuesAggregator(
            String serviceId, String pattern, String machineName, long agentPid, String agentName, String deploymentName,
            String className, String methodName, String eventName, String eventType,
            String entryPointClassName, String entryPointMethodName, String tinyUrlKey, String firstDeploymentName,
            String labelNames, String infraLabel, String jiraIssueKey, String firstSeen, int eventId) {
        super(serviceId, pattern, machineName, agentPid, agentName, deploymentName);
        this.className = className;
        this.methodName = methodName;
        this.eventName = eventName;
        this.eventType = eventType;
        this.entryPointClassName = entryPointClassName;
        this.entryPointMethodName = entryPointMethodName;
        this.tinyUrlKey = tinyUrlKey;
        this.firstDeploymentName = firstDeploymentName;
        this.labelNames = labelNames;
        this.infraLabel = infraLabel;
        this.jiraIssueKey = jiraIssueKey;
        this.firstSeen = firstSeen;
        this.eventId = eventId;
    }

    @Override
    protected PMetricType getType() {
        // COUNT makes PlutoValuesAggregator sum the added values. For example, adding 3 and then 4
        // reports 7.
        return PMetricType.COUNT;
    }

    @Override
    protected PlutoTokenMap getNameTokens() {
        // Both the current and the first deployment name go through the same deployment fallback,
        // so neither is passed empty-handled differently from the other.
        return PlutoMetricPattern.buildEventTokenMap(serviceId, agentPid, safeAgentName(),
                machineName, safeDeploymentName(), className, methodName, eventName,
                eventType, entryPointClassName, entryPointMethodName, tinyUrlKey,
                safeDeploymentName(firstDeploymentName), labelNames, infraLabel, jiraIssueKey, firstSeen,
                eventId);
    }
}
