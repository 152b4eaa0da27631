/*
 * Carries one scan request for an agent. Inside the service face for serviceId it keeps the
 * classpath locations that hold source, merges them into the known source locations and passes the
 * combined set to ZeusManager for that agent.
 */
package com.welbezo.bugtale.service.sourcecode;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceCodeTask {

    protected static final Logger logger = LoggerFactory.getLogger(SourceCodeTask.class);


    protected final String serviceId;
    protected final AgentPid agentPid;
    /**
     * Both sets are kept as given rather than copied. execute adds to sourceLocations, so that set
     * must be mutable, and the caller sees the added entries.
     */
    protected final Set<String> classpathLocations;
    protected final Set<String> sourceLocations;


    public SourceCodeTask(String serviceId, AgentPid agentPid, Set<String> sourceLocations, Set<String> classpathLocations) {
        this.serviceId = serviceId;
        this.agentPid = agentPid;
        this.classpathLocations = classpathLocations;
        this.sourceLocations = sourceLocations;
    }

    public void execute() {
        ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {

            @Override
            public Object invoke(ServiceFace serviceFace) {
                // The filter comes from SourceCodeManager, so its caches carry scan results from
                // one task to the next.
                Set<String> potentialClasspathSourceLocations = SourceCodeManager.getInstance().getSourceLocationFilter().filter(classpathLocations);

                sourceLocations.addAll(potentialClasspathSourceLocations);

                ZeusManager.getInstance().setSourceLocations(agentPid, sourceLocations);

                return null;
            }

            @Override
            public Object faceNotFound() {
                // Nothing is sent to ZeusManager when the face is missing, and the agent's source
                // locations stay as they were.
                logger.warn("Can't scan sources for {}, missing face {}.", agentPid, serviceId);

                return null;
            }
        });
    }
}
