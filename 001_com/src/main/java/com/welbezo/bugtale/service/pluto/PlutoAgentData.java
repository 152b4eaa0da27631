/*
 * Groups every stats message from one agent under a single AgentInfo that is built from the first
 * of those messages. The factory `of` resolves the machine name and hash, preferring the values
 * carried in the stats and falling back to the daemon's own service name and its client-name hash.
 * It then seeds the stats list with that first message, and later messages are appended with
 * addStats.
 */
package com.welbezo.bugtale.service.pluto;

import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.pluto.collectors.PlutoDataCollector;
import com.welbezo.bugtale.service.util.ClientNameUtil;
import com.welbezo.common.messages.StatsProto;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.StringUtil;

import java.util.List;

public class PlutoAgentData {

    private final PlutoDataCollector.AgentInfo agentInfo;
    /**
     * The mutable list is handed out directly by getAgentStats, so callers see stats added
     * afterwards.
     */
    private final List<StatsProto.PAgentStats> agentStats;

    private PlutoAgentData(PlutoDataCollector.AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
        this.agentStats = Lists.newArrayList();
    }

    public String getServiceId() {
        return this.agentInfo.serviceId;
    }

    public PlutoDataCollector.AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public List<StatsProto.PAgentStats> getAgentStats() {
        return agentStats;
    }

    public void addStats(StatsProto.PAgentStats stats) {
        this.agentStats.add(stats);
    }

    /**
     * AgentInfo is fixed by this first message; stats added later never change its machine name,
     * hash or service id.
     */
    public static PlutoAgentData of(StatsProto.PAgentStats stats) {
        Pair<String, String> machineNameAndHash = resolveAgentMachineNameAndHash(stats);
        PlutoDataCollector.AgentInfo agentInfo = new PlutoDataCollector.AgentInfo(stats, machineNameAndHash);
        PlutoAgentData result = new PlutoAgentData(agentInfo);
        result.addStats(stats);
        return result;
    }

    private static Pair<String, String> getServiceMachineNameAndHash() {
        String serviceMachineName = PlutoManager.safeServiceName();
        long serviceMachineHash;
        // When safeServiceName returned its unnamed_server fallback, the hash is taken of an empty
        // client name rather than of that literal text.
        if (serviceMachineName.equals("unnamed_server")) {
            serviceMachineHash = ClientNameUtil.getClientNameHash("");
        } else {
            serviceMachineHash = ClientNameUtil.getClientNameHash(serviceMachineName);
        }
        return Pair.of(serviceMachineName, String.valueOf(serviceMachineHash));
    }

    private static Pair<String, String> resolveAgentMachineNameAndHash(StatsProto.PAgentStats agentStats) {
        String agentMachineName = agentStats.getMachineName();
        String agentMachineHash = String.valueOf(agentStats.getAgentMachineName().getHashName());
        Pair<String, String> serviceMachineNameAndHash = getServiceMachineNameAndHash();
        String machineName = StringUtil.nonEmpty(agentMachineName, serviceMachineNameAndHash.getFirst());
        // A hash of "0" counts as absent and is replaced by the daemon's own hash, while the name
        // falls back on its own through nonEmpty, so a message can keep its name yet take the
        // daemon's hash.
        String machineHash = !agentMachineHash.equals("0") ? agentMachineHash : serviceMachineNameAndHash.getSecond();
        return Pair.of(machineName, machineHash);
    }
}
