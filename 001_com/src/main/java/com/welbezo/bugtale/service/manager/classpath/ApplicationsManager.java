/*
 * Process-wide singleton that routes each agent's application report to the ApplicationsFace of
 * the service the report names, and dumps every service's running-application data to a profiling
 * writer. It resolves service faces through ServiceManager, and reports for unknown service IDs
 * are logged and skipped.
 */
package com.welbezo.bugtale.service.manager.classpath;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.profiling.ProfilingInterface;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationsManager {

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile ApplicationsManager instance;

    public static ApplicationsManager getInstance() {
        if (instance == null) {
            synchronized (ApplicationsManager.class) {
                if (instance == null) {
                    instance = new ApplicationsManager();
                }
            }
        }
        return instance;
    }

    protected final Logger logger = LoggerFactory.getLogger(ApplicationsManager.class);

    private ApplicationsManager() {}

    /**
     * Reports are handled one at a time in collection order. A report whose face is missing only
     * logs a warning, and the loop goes on with the remaining reports.
     */
    public void updateRunningApplications(Collection<AgentProto.PAgentApplications> agentApps) {
        for (final AgentProto.PAgentApplications apps : agentApps) {
            final String serviceId = apps.getServiceId();
            ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
                @Override
                public Object invoke(ServiceFace serviceFace) {
                    serviceFace.getApplicationsFace().updateRunningApplications(apps);
                    return null;
                }

                @Override
                public Object faceNotFound() {
                    logger.warn("Can't update applications for missing face {}.", serviceId);
                    return null;
                }
            });
        }
    }

    /**
     * Writes a header and a blank line, then asks each face returned by allFaces(true) to log
     * itself.
     */
    public void logRunningApplications(ProfilingInterface profInt) {
        profInt.write("---------------  R U N N I N G    A P P S  ---------------");
        profInt.write("");

        for (ServiceFace serviceFace : ServiceManager.getInstance().allFaces(true)) {
            serviceFace.getApplicationsFace().log(profInt);
        }
    }
}
