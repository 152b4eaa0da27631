/*
 * Takes a batch of JVM/system metric samples, groups it by service ID and sends it two ways: once
 * to the backend as a single multi-service request, then to the Pluto metrics path per service.
 * handleCyclopsBatch drives both steps in that order, each inside its own try, so a backend
 * failure does not stop publishing. For publishing, each sample's gauges, times and counts become
 * PlutoData entries built with the service face's cyclops pattern, or DEFAULT_CYCLOPS_PATTERN when
 * that is empty, and are handed to the PlutoManager. The manager is a lazily created singleton.
 */
package com.welbezo.bugtale.service.manager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.ServiceNotConnectedException;
import com.welbezo.bugtale.service.pluto.client.PlutoMetricPattern;
import com.welbezo.bugtale.service.pluto.client.PlutoTokenMap;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.service.pluto.data.PlutoDataType;
import com.welbezo.common.messages.CyclopsProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.util.string.StringUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CyclopsManager {

    /**
     * Expands to "melvelio.system.metrics.${server}.${application}.${systemmetrics}". It is used
     * when a service face has an empty cyclops pattern.
     */
    protected static final String DEFAULT_CYCLOPS_PATTERN = String.format("melvelio.system.metrics.${%s}.${%s}.${%s}", "server", "application", "systemmetrics");

    protected final Logger logger = LoggerFactory.getLogger(CyclopsManager.class);

    private static volatile CyclopsManager instance;

    /**
     * Double-checked locking on the class; the volatile field lets the second null check inside
     * the lock see an instance another thread has already published.
     */
    public static CyclopsManager getInstance() {
        if (instance == null) {
            synchronized (CyclopsManager.class) {
                if (instance == null) {
                    instance = new CyclopsManager();
                }
            }

        }
        return instance;
    }

    public void handleCyclopsBatch(CyclopsProto.PCyclopsBatch batch) {

        // An empty batch skips both the backend report and publishing, so nothing is sent.
        if (batch.getCyclopsList().isEmpty()) {
            return;
        }

        // split cyclops by service ID
        final Map<String, CyclopsProto.PCyclopsBatch> batches = splitByServiceId(batch);

        // (1) report to backend
        try {
            // Runs before publishing; ServiceNotConnectedException is logged as a warning and
            // other failures as errors, and publishing continues in both cases.
            reportToBackend(batches);
        } catch (ServiceNotConnectedException e) {
            logger.warn("Can't report JVM/system metrics to backend: {}.", e.getMessage());
        } catch (Exception e) {
            logger.error("Error reporting JVM/system metrics to backend", e);
        }

        // (2) publish metrics; the pattern used to publish the metrics is taken
        //     from the service face of each service ID

        try {

            // Looked up once per batch and used as the machine name for any sample whose own
            // machine name StringUtil.safeString replaces.
            final String collectorMachineName = ServiceManager.getInstance().getServiceNameSafely();

            for (Map.Entry<String, CyclopsProto.PCyclopsBatch> entry : batches.entrySet()) {

                final String serviceId = entry.getKey();
                final CyclopsProto.PCyclopsBatch currentBatch = entry.getValue();

                // withFace calls invoke with the face for this service ID, or faceNotFound when
                // none exists; a missing face drops that service's batch from publishing, although
                // it was already sent to the backend.
                ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
                    @Override
                    public Object invoke(ServiceFace serviceFace) {

                        // Example: a face whose cyclopsPattern is empty publishes with
                        // melvelio.system.metrics.${server}.${application}.${systemmetrics}.
                        String pattern = StringUtil.nonEmpty(serviceFace.getPlutoFace().cyclopsPattern(), DEFAULT_CYCLOPS_PATTERN);
                        reportBatchToPluto(serviceId, currentBatch, collectorMachineName, pattern);
                        return null;
                    }

                    @Override
                    public Object faceNotFound() {
                        logger.warn("Missing service face {} when attempting to report jvm metrics.", serviceId);
                        return null;
                    }
                });

            }

        } catch (Exception e) {
            // One exception thrown inside the loop stops publishing for every service not yet
            // processed in this batch.
            logger.error("Error reporting JVM/system metrics (publish metrics)", e);
        }
    }

    private void reportToBackend(Map<String, CyclopsProto.PCyclopsBatch> batches) {

        // Each service ID becomes one sub-request, so the backend receives a single call per
        // incoming batch.
        ServiceServletProto.PMultiReportCyclopsBatchRequest.Builder builder = ServiceServletProto.PMultiReportCyclopsBatchRequest.newBuilder();

        for (Map.Entry<String, CyclopsProto.PCyclopsBatch> entry : batches.entrySet())
            builder.addSubRequests(ServiceServletProto.PReportCyclopsBatchRequest.newBuilder()
                    .setServiceId(entry.getKey())
                    .setBatch(entry.getValue()));

        BackendInterface.get().reportCyclopsBatch(builder.build());
    }

    /**
     * Report batch to Pluto.
     *
     * @param serviceId              service ID
     * @param batch                  Cyclops batch
     * @param collectorMachineName   name of machine on which collector is running
     * @param pattern                Pluto metric pattern to use
     */
    protected void reportBatchToPluto(final String serviceId, final CyclopsProto.PCyclopsBatch batch, final String collectorMachineName, String pattern) {

        // build a Map that maps the service ID to a list of Pluto datas
        Map<String, List<PlutoData>> plutoMap = Maps.newHashMap();

        // add each individual Cyclops data item to its respective list
        for (CyclopsProto.PCyclopsJvmData jvmData : batch.getCyclopsList()) {

            // extract data from batch
            long pid = jvmData.getPid();
            // Missing agent and deployment names get the fixed fallbacks given here, while a
            // missing machine name takes the collector's own name.
            String agentName = StringUtil.safeString(jvmData.getAgentName(), "unnamed_application");
            String machineName = StringUtil.safeString(jvmData.getMachineName(), collectorMachineName);
            String deploymentName = StringUtil.safeString(jvmData.getDeploymentName(), "unnamed_deployment");

            // get data list for current service ID
            List<PlutoData> plutos = plutoMap.get(serviceId);
            // plutoMap only ever holds the one serviceId key passed in, so this list is created
            // for the first sample and reused for the rest; with no samples the map stays empty.
            if (plutos == null) {
                plutos = Lists.newArrayList();
                plutoMap.put(serviceId, plutos);
            }

            // extract gauges
            handleTypedCyclopsBatch(serviceId, pattern, pid, agentName, machineName, deploymentName, jvmData.getGaugesList(), plutos, PlutoDataType.GAUGE);

            // extract times
            handleTypedCyclopsBatch(serviceId, pattern, pid, agentName, machineName, deploymentName, jvmData.getTimesList(), plutos, PlutoDataType.TIME);

            // extract counts
            handleTypedCyclopsBatch(serviceId, pattern, pid, agentName, machineName, deploymentName, jvmData.getCountsList(), plutos, PlutoDataType.COUNT);
        }

        // report to pluto
        ServiceManager.getInstance().getPlutoManager().reportCyclops(plutoMap);
    }

    /**
     * Appends one PlutoData per sample in cyclopsDatas to plutoDatas, all tagged with plutoType;
     * the three calls per sample differ only in the list passed and the type.
     */
    private void handleTypedCyclopsBatch(String serviceId, String pattern, long agentPid, String agentName, String machineName, String deploymentName, List<CyclopsProto.PCyclopsData> cyclopsDatas, List<PlutoData> plutoDatas, PlutoDataType plutoType) {

        for (CyclopsProto.PCyclopsData cyclopsData : cyclopsDatas) {

            // The metric name is the sample type's enum constant in lower case, so a constant
            // FOO_BAR becomes foo_bar.
            String metricName = cyclopsData.getType().toString().toLowerCase();

            Number value = extractValue(cyclopsData.getValue());
            // A sample whose value has none of the three fields set is skipped with a warning
            // instead of failing the whole batch.
            if (value == null) {
                logger.warn("Unable to extract JVM metric value for publishing (type: {}; value: {}; metric name: {}).", cyclopsData.getType(), cyclopsData.getValue(), metricName);
                continue;
            }

            // prepare Pluto metric data
            PlutoTokenMap tokenMap = PlutoMetricPattern.buildCyclopsTokenMap(serviceId, agentPid, agentName, machineName, deploymentName, metricName);
            PlutoData plutoData = new PlutoData(tokenMap, pattern, value, plutoType);
            plutoDatas.add(plutoData);
        }
    }

    /**
     * Samples keep their input order within each service; the order of services in the result is
     * unspecified, since both maps are HashMaps.
     */
    private Map<String, CyclopsProto.PCyclopsBatch> splitByServiceId(CyclopsProto.PCyclopsBatch batch) {

        Map<String, CyclopsProto.PCyclopsBatch.Builder> builders = Maps.newHashMap();

        for (CyclopsProto.PCyclopsJvmData jvmData : batch.getCyclopsList()) {
            String serviceId = jvmData.getServiceId();
            CyclopsProto.PCyclopsBatch.Builder builder = builders.get(serviceId);
            if (builder == null) {
                builder = CyclopsProto.PCyclopsBatch.newBuilder();
                builders.put(serviceId, builder);
            }
            builder.addCyclops(jvmData);
        }

        // build
        Map<String, CyclopsProto.PCyclopsBatch> result = Maps.newHashMapWithExpectedSize(builders.size());
        for (Map.Entry<String, CyclopsProto.PCyclopsBatch.Builder> entry : builders.entrySet())
            result.put(entry.getKey(), entry.getValue().build());

        return result;
    }

    /**
     * Checks long, then int, then double, and returns the first one set, so a value carrying
     * several fields reports as long; null means none is set.
     */
    private Number extractValue(CyclopsProto.PCyclopsValue value) {

        if (value.hasLongValue()) {
            return value.getLongValue();
        }

        if (value.hasIntValue()) {
            return value.getIntValue();
        }

        if (value.hasDoubleValue()) {
            return value.getDoubleValue();
        }

        return null;
    }

}
