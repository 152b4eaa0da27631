/*
 * Daemon-wide entry point that routes metrics to the PlutoFace of the right service. Per-service
 * reports (JVM pulses, cyclops system metrics, agent stats) reach each service's face through
 * ServiceManager.withFace, and a missing face only produces a warning. Daemon health metrics
 * instead go through one face chosen by healthReporter and are built from fixed token maps with
 * the shared health pattern. The daemon pulse is sent as a GAUGE of 1, and the call, error and
 * snapshot counters are sent as COUNT values. Every health method catches and logs its own
 * exceptions.
 */
package com.welbezo.bugtale.service.pluto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.pluto.client.PlutoMetricPattern;
import com.welbezo.bugtale.service.pluto.client.PlutoTokenMap;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.service.pluto.data.PlutoDataType;
import com.welbezo.common.messages.StatsProto;
import com.welbezo.common.util.string.StringUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlutoManager {

    protected static final Logger logger = LoggerFactory.getLogger(PlutoManager.class);

    /**
     * Delegates solely to the shared PlutoRequestsDataManager; faces and their clients are not
     * touched.
     */
    public void uninitialize() {
        PlutoRequestsDataManager.getInstance().uninitialize();
    }

    public void reportJvmPulse(final String serviceId, final long agentPid, final String agentName,
                               final String aosMachineName, final int value) {
        // The invoker's return value is not used here, so both branches return null.
        ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
            @Override
            public Object invoke(ServiceFace serviceFace) {
                serviceFace.getPlutoFace().reportJvmPulse(agentPid, agentName, aosMachineName, value);
                return null;
            }

            @Override
            public Object faceNotFound() {
                logger.warn("Missing service face {} for jvm pulse.", serviceId);
                return null;
            }
        });
    }

    /**
     * Returns the first face, in the order allFaces yields them, whose health reporting is on, or
     * null when there is none; all daemon health metrics go out through that one face's client.
     */
    private PlutoFace healthReporter() {
        for (ServiceFace serviceFace : ServiceManager.getInstance().allFaces()) {
            if (serviceFace.getPlutoFace().healthEnabled()) {
                return serviceFace.getPlutoFace();
            }
        }
        return null;
    }

    public void reportDaemonPulse() {
        // Nothing is sent when no service has health reporting on, which is also the state before
        // any settings have arrived.
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        PlutoData data;
        try {
            PlutoTokenMap nameTokens = PlutoMetricPattern.buildDaemonPulseTokenMap(safeServiceName());
            String pattern = PlutoMetricPattern.HEALTH_PATTERN;
            // A GAUGE of 1 tagged with the daemon's service name, unlike the counters below, which
            // go through reportHealthMetric as COUNT.
            data = new PlutoData(nameTokens, pattern, 1, PlutoDataType.GAUGE);
            plutoFace.clientManager().send(data);
        } catch (Exception e) {
            logger.error("Error publishing collector heartbeat metric.", e);
        }
    }

    public void reportBackendCall() {
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        try {
            reportHealthMetric(plutoFace, PlutoMetricPattern.buildBackendCallsTokenMap(safeServiceName()));
        } catch (Exception e) {
            logger.error("Error publishing backend call metric.", e);
        }
    }

    public void reportBackendError() {
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        try {
            reportHealthMetric(plutoFace, PlutoMetricPattern.buildBackendErrorsTokenMap(safeServiceName()));
        } catch (Exception e) {
            logger.error("Error publishing backend error metric.", e);
        }
    }

    public void reportS3Call() {
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        try {
            reportHealthMetric(plutoFace, PlutoMetricPattern.buildS3CallsTokenMap(safeServiceName()));
        } catch (Exception e) {
            logger.error("Error publishing remote storage service call metric.", e);
        }
    }

    public void reportS3Error() {
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        try {
            reportHealthMetric(plutoFace, PlutoMetricPattern.buildS3ErrorsTokenMap(safeServiceName()));
        } catch (Exception e) {
            logger.error("Error publishing remote storage service error metric.", e);
        }
    }

    public void reportStorageCall() {
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        try {
            reportHealthMetric(plutoFace, PlutoMetricPattern.buildStorageCallsTokenMap(safeServiceName()));
        } catch (Exception e) {
            logger.error("Error publishing storage server call metric.", e);
        }
    }

    public void reportStorageError() {
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        try {
            reportHealthMetric(plutoFace, PlutoMetricPattern.buildStorageErrorsTokenMap(safeServiceName()));
        } catch (Exception e) {
            logger.error("Error publishing storage server error metric.", e);
        }
    }

    public void reportSnapshotError(int count) {
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        try {
            // The snapshot counters pass the caller's count instead of the fixed 1 used by the
            // call and error counters.
            reportHealthMetric(plutoFace, PlutoMetricPattern.buildSnapshotErrorsTokenMap(safeServiceName()), count);
        } catch (Exception e) {
            logger.error("Error publishing snapshot errors metric.", e);
        }
    }

    public void reportSnapshotThrottled(int count) {
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        try {
            reportHealthMetric(plutoFace, PlutoMetricPattern.buildSnapshotThrottledTokenMap(safeServiceName()), count);
        } catch (Exception e) {
            logger.error("Error publishing throttled snapshots metric.", e);
        }
    }

    public void reportSnapshotSuccess(int count) {
        PlutoFace plutoFace = healthReporter();
        if (plutoFace == null) {
            return;
        }
        try {
            reportHealthMetric(plutoFace, PlutoMetricPattern.buildSnapshotsSuccessTokenMap(safeServiceName()), count);
        } catch (Exception e) {
            logger.error("Error publishing evacuated snapshots metric.", e);
        }
    }

    private void reportHealthMetric(PlutoFace plutoFace, PlutoTokenMap nameTokens) {
        reportHealthMetric(plutoFace, nameTokens, 1);
    }

    private void reportHealthMetric(PlutoFace plutoFace, PlutoTokenMap nameTokens, int count) {
        // Non-positive counts are dropped: reportSnapshotError(0) neither builds nor sends data,
        // while reportSnapshotError(3) sends one COUNT of 3.
        if (count <= 0) {
            return;
        }
        String pattern = PlutoMetricPattern.HEALTH_PATTERN;
        PlutoData data = new PlutoData(nameTokens, pattern, count, PlutoDataType.COUNT);
        plutoFace.clientManager().send(data);
    }

    public void reportCyclops(final Map<String, List<PlutoData>> cyclopsMap) {
        if (cyclopsMap.isEmpty()) {
            return;
        }
        // Each entry goes to its own service face; a missing face only logs, and the remaining
        // entries still go out.
        for (Map.Entry<String, List<PlutoData>> entry : cyclopsMap.entrySet()) {
            final String serviceId = entry.getKey();
            final List<PlutoData> plutoDatas = entry.getValue();
            ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
                @Override
                public Object invoke(ServiceFace serviceFace) {
                    serviceFace.getPlutoFace().reportCyclops(plutoDatas);
                    return null;
                }

                @Override
                public Object faceNotFound() {
                    logger.warn("Missing service face {} for jvm metrics report.", serviceId);
                    return null;
                }
            });
        }
    }

    public void reportServiceStats(StatsProto.PServiceStats serviceStats) {
        // Stats are regrouped first by agent and then by service, so each face receives only its
        // own agents in a single reportAgentStats call.
        Map<String, List<PlutoAgentData>> agentStatsGroups = groupAgentStats(serviceStats.getAgentsList());
        for (Map.Entry<String, List<PlutoAgentData>> entry : agentStatsGroups.entrySet()) {
            final String serviceId = entry.getKey();
            final List<PlutoAgentData> plutoAgentDatas = entry.getValue();
            ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
                @Override
                public Object invoke(ServiceFace serviceFace) {
                    serviceFace.getPlutoFace().reportAgentStats(plutoAgentDatas);
                    return null;
                }

                @Override
                public Object faceNotFound() {
                    logger.warn("Missing service face {} for agents report.", serviceId);
                    return null;
                }
            });
        }
    }

    /**
     * Keeps one PlutoAgentData per AgentPid. The first stats for a pid create the entry and fix
     * its AgentInfo and service, and later stats with that pid are only appended, even if they
     * name another service. Example: A(pid 1, service X), B(pid 2, service Y), C(pid 1) gives {X:
     * [pid 1 with A, C], Y: [pid 2 with B]}.
     */
    private Map<String, List<PlutoAgentData>> groupAgentStats(List<StatsProto.PAgentStats> agentStatsList) {
        Map<String, List<PlutoAgentData>> result = Maps.newHashMap();
        Map<AgentPid, PlutoAgentData> agentsData = Maps.newHashMap();

        for (StatsProto.PAgentStats agentStats : agentStatsList) {
            AgentPid agentPid = new AgentPid(agentStats.getAgentPid());
            PlutoAgentData agentData = agentsData.get(agentPid);
            if (agentData != null) {
                agentData.addStats(agentStats);
                continue;
            }
            agentData = PlutoAgentData.of(agentStats);
            agentsData.put(agentPid, agentData);

            // Agents are listed under the service id of their first stats, in order of first
            // appearance.
            String serviceId = agentData.getServiceId();
            List<PlutoAgentData> plutoAgents = result.get(serviceId);
            if (plutoAgents == null) {
                plutoAgents = Lists.newArrayList();
                result.put(serviceId, plutoAgents);
            }
            plutoAgents.add(agentData);
        }

        return result;
    }

    /**
     * The unnamed_server fallback here is the same literal that PlutoAgentData and PlutoFace test
     * for.
     */
    public static String safeServiceName() {
        return StringUtil.nonEmpty(ServiceManager.getInstance().getServiceNameSafely(), "unnamed_server");
    }
}
