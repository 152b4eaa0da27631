/*
 * Holds the agent identity fields (service, machine, pid, agent name, deployment) shared by the
 * concrete aggregators. It also gives them helpers that pass agent and deployment names through
 * nonEmpty with fixed fallback labels before building name tokens.
 */
package com.welbezo.bugtale.service.pluto.collectors.aggregators;

import static com.welbezo.common.util.string.StringUtil.nonEmpty;

public abstract class CommonPlutoValuesAggregator extends PlutoValuesAggregator {
    protected final String serviceId;
    protected final String machineName;
    protected final long agentPid;
    protected final String agentName;
    protected final String deploymentName;

    /**
     * Package-private, so only aggregator subclasses in this package can call it.
     */
    CommonPlutoValuesAggregator(String serviceId, String pattern, String machineName, long agentPid, String agentName, String deploymentName) {
        super(pattern);
        this.serviceId = serviceId;
        this.machineName = machineName;
        this.agentPid = agentPid;
        this.agentName = agentName;
        this.deploymentName = deploymentName;
    }

    protected String safeDeploymentName() {
        return safeDeploymentName(deploymentName);
    }

    /**
     * This overload lets a subclass apply the same fallback to some other deployment name, as the
     * events aggregator does with its first deployment name.
     */
    protected String safeDeploymentName(String deploymentName) {
        return nonEmpty(deploymentName, "unnamed_deployment");
    }

    protected String safeAgentName() {
        return nonEmpty(agentName, "unnamed_application");
    }
}
