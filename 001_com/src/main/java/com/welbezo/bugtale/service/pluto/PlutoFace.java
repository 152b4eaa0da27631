/*
 * Per-service front for Pluto metrics: updateSettings copies the enable flags and the metric name
 * patterns into volatile fields and the four collectors, and the report methods read them to build
 * PlutoData for the owned PlutoClientManager. Agent stats pass through the events, views, entry
 * points and custom metrics collectors into one batch, while JVM pulses and system (cyclops)
 * metrics are built or sent without them. Until updateSettings runs both flags are false, so every
 * report method returns without sending. Report methods catch and log their own exceptions instead
 * of throwing.
 */
package com.welbezo.bugtale.service.pluto;

import com.google.common.base.Strings;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.pluto.client.PlutoClientManager;
import com.welbezo.bugtale.service.pluto.client.PlutoMetricPattern;
import com.welbezo.bugtale.service.pluto.client.PlutoTokenMap;
import com.welbezo.bugtale.service.pluto.collectors.CustomMetricsPlutoDataCollector;
import com.welbezo.bugtale.service.pluto.collectors.EntryPointsPlutoDataCollector;
import com.welbezo.bugtale.service.pluto.collectors.EventsPlutoDataCollector;
import com.welbezo.bugtale.service.pluto.collectors.PlutoDataCollector;
import com.welbezo.bugtale.service.pluto.collectors.ViewsPlutoDataCollector;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.service.pluto.data.PlutoDataBatch;
import com.welbezo.bugtale.service.pluto.data.PlutoDataType;
import com.welbezo.bugtale.util.pluto.PlutoMetricsFormat;
import com.welbezo.common.messages.PlutoProto;
import com.welbezo.common.messages.StatsProto;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.string.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlutoFace {
    private static final Logger logger = LoggerFactory.getLogger(PlutoFace.class);

    private static final String SYNTHETIC_MACHINE_NAME_PREFIX = "synthetic host name";

    private final String serviceId;

    /**
     * Written only by updateSettings and read by reporting threads; each field is volatile by
     * itself, so a reader may see some fields from the new settings and some from the old while an
     * update is under way.
     */
    private volatile boolean plutoEnabled;
    private volatile boolean reportHealthStats;

    private final ViewsPlutoDataCollector viewsDataCollector;
    private final EventsPlutoDataCollector eventsDataCollector;
    private final EntryPointsPlutoDataCollector entryPointsDataCollector;
    private final CustomMetricsPlutoDataCollector customMetricsDataCollector;
    private final PlutoClientManager clientManager;

    /**
     * Stays null until updateSettings, and reportJvmPulse does nothing while it is null or empty.
     */
    private volatile String jvmCountPattern;
    /**
     * Null until the first updateSettings; currentMetricsFormat then infers a format from the
     * views pattern instead.
     */
    private volatile PlutoMetricsFormat metricFormat;
    private volatile String cyclopsPattern;

    private PlutoFace(String serviceId) {
        this.serviceId = serviceId;
        this.plutoEnabled = false;
        this.reportHealthStats = false;
        this.viewsDataCollector = new ViewsPlutoDataCollector();
        this.eventsDataCollector = new EventsPlutoDataCollector();
        // Only the entry points and custom metrics collectors are given this face; the views and
        // events collectors are built without it.
        this.entryPointsDataCollector = new EntryPointsPlutoDataCollector(this);
        this.customMetricsDataCollector = new CustomMetricsPlutoDataCollector(this);
        this.clientManager = new PlutoClientManager();
        this.jvmCountPattern = null;
    }

    public boolean enabled() {
        return plutoEnabled;
    }

    public boolean healthEnabled() {
        return reportHealthStats;
    }

    public PlutoDataCollector views() {
        return viewsDataCollector;
    }

    public PlutoDataCollector events() {
        return eventsDataCollector;
    }

    public PlutoDataCollector entryPoints() {
        return entryPointsDataCollector;
    }

    public PlutoDataCollector custom() {
        return customMetricsDataCollector;
    }

    public PlutoClientManager clientManager() {
        return clientManager;
    }

    public void updateSettings(PlutoProto.PPlutoSettings settings) {
        this.plutoEnabled = settings.getPlutoEnabled();
        this.reportHealthStats = settings.getReportHealthStats();

        // The rethrow flag goes to the shared PlutoRequestsDataManager singleton, not to this
        // face.
        PlutoRequestsDataManager.getInstance().setSendRethrows(settings.getSendRethrows());

        PlutoProto.PPlutoClientSettings clientSettings = settings.getClientSettings();
        PlutoProto.PStatsdSettings statsdSettings = clientSettings.getStatsdSettings();
        this.viewsDataCollector.setPattern(statsdSettings.getViewsPattern());
        this.viewsDataCollector.setSpecs(settings.getRequestsPlutoSpecsList());
        this.eventsDataCollector.setPattern(statsdSettings.getEventsPattern());
        this.entryPointsDataCollector.setPattern(statsdSettings.getEntryPointsPattern());
        this.customMetricsDataCollector.setPattern(statsdSettings.getCustomMetricsPattern());

        // The client is updated after the collector patterns but before the JVM, format and system
        // fields below, so a concurrent report can briefly pair the new client with the old
        // patterns.
        this.clientManager.updateSettings(clientSettings);

        this.jvmCountPattern = statsdSettings.getJvmCountPattern();

        this.metricFormat = PlutoMetricsFormat.fromProto(statsdSettings.getMetricFormat());

        this.cyclopsPattern = statsdSettings.getSystemPattern();
    }

    public void reportJvmPulse(long agentPid, String agentName, String aosMachineName, int value) {
        if (!this.reportHealthStats) {
            return;
        }

        if (Strings.isNullOrEmpty(this.jvmCountPattern)) {
            return;
        }
        PlutoData data;
        try {
            // Machine names that begin with the synthetic prefix become the unnamed_server
            // literal, the same fallback safeServiceName uses; a null aosMachineName throws here
            // and is caught and logged below.
            String machineName = aosMachineName.startsWith(SYNTHETIC_MACHINE_NAME_PREFIX) ?
                    "unnamed_server" : aosMachineName;
            PlutoTokenMap nameTokens =
                    PlutoMetricPattern.buildJvmPulseTokenMap(serviceId, agentPid, agentName,
                            StringUtil.nonEmpty(machineName, PlutoManager.safeServiceName()));
            // Sent on its own rather than in a batch, as a GAUGE carrying the caller's value.
            data = new PlutoData(nameTokens, this.jvmCountPattern, value, PlutoDataType.GAUGE);
            this.clientManager.send(data);
        } catch (Exception e) {
            logger.error("{} - Error publishing JVM heartbeat metric (PID: {}; agent name: {}).",
                    serviceId, agentPid, agentName, e);
        }
    }

    public void reportCyclops(List<PlutoData> cyclops) {
        if (!plutoEnabled || CollectionUtil.safeIsEmpty(cyclops)) {
            return;
        }
        try {
            // The caller's list is wrapped unchanged in one batch and sent with a single call.
            PlutoDataBatch batch = new PlutoDataBatch(cyclops);
            this.clientManager.send(batch);
        } catch (Exception e) {
            logger.error("Error publishing {} agent system metrics.", cyclops.size(), e);
        }
    }

    public void reportAgentStats(List<PlutoAgentData> agentsData) {
        if (!plutoEnabled || CollectionUtil.safeIsEmpty(agentsData)) {
            return;
        }
        try {
            PlutoDataBatch batch = new PlutoDataBatch();
            // For each agent the four collectors run in fixed order over all of that agent's stats
            // with its one AgentInfo, and their output is merged into one batch, so a single send
            // covers every agent of this service.
            for (PlutoAgentData agentData : agentsData) {
                PlutoDataCollector.AgentInfo agentInfo = agentData.getAgentInfo();
                List<StatsProto.PAgentStats> agentStats = agentData.getAgentStats();

                batch.addData(eventsDataCollector.collectData(agentStats, agentInfo));
                batch.addData(viewsDataCollector.collectData(agentStats, agentInfo));
                batch.addData(entryPointsDataCollector.collectData(agentStats, agentInfo));
                batch.addData(customMetricsDataCollector.collectData(agentStats, agentInfo));
            }
            // Nothing is logged or sent when no collector produced data.
            if (!batch.isEmpty()) {
                logger.info("Publishing metrics: {}.", batch.toShortString());
                this.clientManager.send(batch);
            }
        } catch (Exception e) {
            logger.error("Error publishing metrics.", e);
        }
    }

    public PlutoMetricsFormat currentMetricsFormat() {
        if (this.metricFormat != null) {
            return this.metricFormat;
        } else {
            // Reached while no format is set, for example before updateSettings; the format is
            // then inferred from the views collector's current pattern.
            return PlutoMetricsFormat.calculateCurrentFormat(this.viewsDataCollector.getPattern());
        }
    }

    public String cyclopsPattern() {
        // Read once into a local so that the check and the return use the same value even if
        // updateSettings replaces it concurrently.
        String pattern = this.cyclopsPattern;
        if (StringUtil.isSafe(pattern)) {
            return pattern;
        }
        // Fallback order: the explicit system pattern, then the system pattern of the current
        // metrics format, then the configured default when no format is available.
        PlutoMetricsFormat metricsFormat = currentMetricsFormat();
        if (metricsFormat != null) {
            return metricsFormat.getSystem();
        }
        return ServiceConfigHelper.getSystemMetricsPattern();
    }

    public static PlutoFace create(String serviceId) {
        return new PlutoFace(serviceId);
    }
}
