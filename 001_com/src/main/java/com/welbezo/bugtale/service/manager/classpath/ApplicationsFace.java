/*
 * Turns one service's report of running applications into an update message, sends it to the
 * backend, and passes any postprocessing requests in the reply to the parent service's tailor
 * face. Each update carries a request counter and a flag saying whether the set of classpath IDs
 * differs from the previous report. Both values persist in instance fields between calls, so one
 * instance has to be reused for a given service. The log method prints the classpath IDs
 * remembered from the last report and then the tailor face's own log. Outside code can obtain
 * instances only through create, because the constructor is private.
 */
package com.welbezo.bugtale.service.manager.classpath;

import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.ServiceNotConnectedException;
import com.welbezo.bugtale.service.util.ClientNameUtil;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.util.date.DateUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationsFace {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationsFace.class);

    private final ServiceFace parentFace;
    /**
     * Sequence number for outgoing updates. It starts at 0 and is post-incremented once per built
     * update, so the first three requests carry 0, 1 and 2.
     */
    private int updateCounter;
    /**
     * Classpath IDs from the previous report. While this is still null, the next update is flagged
     * as changed and log prints no entries.
     */
    private Collection<String> lastUpdate;

    private ApplicationsFace(ServiceFace parentFace) {
        this.parentFace = parentFace;
    }

    /**
     * The update is built, which advances the counter and lastUpdate, before the backend call is
     * made. If sending fails, the next report is still compared against this one, so the change
     * flag is not raised again for the same set. Failures are logged and not rethrown: a missing
     * connection is logged as a warning, and any other exception as an error.
     */
    public void updateRunningApplications(final AgentProto.PAgentApplications agentApps) {
        try {
            final ServiceProto.PUpdateRunningApplications update = createRunningAppsUpdate(agentApps);
            ServiceProto.PUpdateRunningApplicationsResponse response = BackendInterface.get().updateRunningApps(update);

            // Pass postprocess requests to tailor
            if (response != null && response.getTailorRequestsCount() > 0) {
                logger.info("{}: Received {} postprocessing requests from backend; about to process.",
                        parentFace.getServiceId(), response.getTailorRequestsCount());
                parentFace.getTailorFace().processRequests(response.getTailorRequestsList());
            }
        } catch (ServiceNotConnectedException e) {
            logger.warn("{}: Can't fetch postprocessing requests: {}.", parentFace.getServiceId(), e.getMessage());
        } catch (Exception e) {
            logger.error("{}: Error fetching postprocessing requests.", parentFace.getServiceId(), e);
        }
    }

    /**
     * Collects the IDs into a hash set, which drops duplicates and ordering. For example, keys
     * with classpath IDs a, b and a yield {a, b}, and that set equals a previous {b, a}.
     */
    private Collection<String> getAppClasspathIds(Collection<KeyProto.PApplicationKey> appKeys) {
        Collection<String> result = Sets.newHashSet();
        for (KeyProto.PApplicationKey appKey : appKeys) {
            String classpathId = appKey.getClasspathId();
            result.add(classpathId);
        }
        return result;
    }

    private ServiceProto.PUpdateRunningApplications createRunningAppsUpdate(final AgentProto.PAgentApplications agentApps) {
        final ServiceProto.PUpdateRunningApplications.Builder builder = ServiceProto.PUpdateRunningApplications.newBuilder();
        final KeyProto.PApplicationKeys.Builder keysBuilder = KeyProto.PApplicationKeys.newBuilder();

        keysBuilder.addAllKeys(agentApps.getKeysList());

        final Collection<String> prevUpdate = lastUpdate;
        final Collection<String> currUpdate = getAppClasspathIds(agentApps.getKeysList());
        // The update counts as changed on the first call or when the ID sets differ. For example,
        // going from {a} to {a, b} sets the flag, while sending {a, b} again clears it.
        final boolean hasChanged = (prevUpdate == null || (!currUpdate.equals(prevUpdate)));
        lastUpdate = currUpdate;

        builder.setServiceId(parentFace.getServiceId());
        builder.setDaemonUuid(ServiceManager.getInstance().getDaemonUuid());
        builder.setTimestamp(DateUtil.nowMillis());
        builder.setAppsChanged(hasChanged);
        builder.setRequestCounter(updateCounter++);
        builder.setKeys(keysBuilder);
        // Also reports every classpath the shared ClasspathsManager currently holds, plus the
        // tailor face's pending failures, so the backend sees both alongside the running keys.
        builder.addAllAvailableClasspaths(ClasspathsManager.getInstance().getAvailableClasspathIds());
        builder.addAllRequestFailures(parentFace.getTailorFace().getTailoringFailures());

        addClientNames(builder, agentApps);

        return builder.build();
    }

    /**
     * Sets the local service machine name unconditionally. For machine, agent and deployment
     * names, any name for which buildLClientName returns null is skipped, so the output lists can
     * be shorter than the input lists.
     */
    private void addClientNames(ServiceProto.PUpdateRunningApplications.Builder builder,
                                AgentProto.PAgentApplications  agentApps) {

        // Add service machine
        final String serviceMachineName = ServiceManager.getInstance().getServiceNameSafely();
        final KeyProto.PLClientName serviceMachineClientName = ClientNameUtil.buildLClientName(serviceMachineName);
        builder.setMachineClientName(serviceMachineClientName);

        // Add machines clientNames
        for (String machineName : agentApps.getMachineNameList()) {
            final KeyProto.PLClientName machineClientName = ClientNameUtil.buildLClientName(machineName);
            if (machineClientName != null) {
                builder.addMachinesClientName(machineClientName);
            }
        }

        // Add agents clientNames
        for (String agentName : agentApps.getAgentNameList()) {
            final KeyProto.PLClientName agentClientName = ClientNameUtil.buildLClientName(agentName);
            if (agentClientName != null) {
                builder.addAgentClientName(agentClientName);
            }
        }

        // Add deployments clientNames
        for (String deploymentName : agentApps.getDeploymentNameList()) {
            final KeyProto.PLClientName deploymentClientName = ClientNameUtil.buildLClientName(deploymentName);
            if (deploymentClientName != null) {
                builder.addDeploymentClientName(deploymentClientName);
            }
        }
    }

    /**
     * Numbers the entries from 1, then writes a blank separator line before the tailor face's
     * output.
     */
    public void log(ProfilingInterface profInt) {
        profInt.write(parentFace.getServiceId() + " Applications:");
        if (lastUpdate != null) {
            int i = 1;
            for (String classpath : lastUpdate) {
                profInt.write("\t" + i + ". (Classpath ID) : (" + classpath + ").");
                i++;
            }
        }
        profInt.write("");
        parentFace.getTailorFace().log(profInt);
    }

    public static ApplicationsFace create(ServiceFace parentFace) {
        return new ApplicationsFace(parentFace);
    }
}
