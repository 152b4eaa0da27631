/*
 * Completes one SCM repository reported by an agent and registers it with SourceCodeManager. It
 * looks up the agent's service id and names the repository from the agent and deployment names. It
 * then exchanges the repository's credentials for a token through BackendInterface and adds the
 * result. Repositories from agents with no service id, or without credentials, are dropped without
 * being added.
 */
package com.welbezo.bugtale.service.sourcecode;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.messages.ScmProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.util.concurrent.tasks.cancelable.CancelableTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceCodeCredentialsTask extends CancelableTask {

    protected static final Logger logger = LoggerFactory.getLogger(SourceCodeCredentialsTask.class);
    private final AgentPid agentPid;
    private final ScmProto.PScmRepository pScmRepository;

    public SourceCodeCredentialsTask(AgentPid agentPid, ScmProto.PScmRepository pScmRepository) {
        this.agentPid = agentPid;
        this.pScmRepository = pScmRepository;
    }

    @Override
    protected void doRun() {
        logger.info("Populating Source Repository from Agent {}", agentPid.toString());
        String serviceId = ZeusManager.getInstance().getCollectorId(agentPid);

        ScmProto.PScmRepository.Builder builder = ScmProto.PScmRepository.newBuilder(pScmRepository);

        // only populate if we have a known agent with credentials
        if (serviceId == null || StringUtils.isEmpty(pScmRepository.getCredentials())) {
            return;
        }

        // Empty names fall back to the agent pid and the service id. For example, agent name "api"
        // with no deployment name and service id "S1" gives "AGENT-api-S1".
        String agentName = StringUtils.isEmpty(pScmRepository.getAgentName()) ? agentPid.toString() : pScmRepository.getAgentName();
        String deploymentName = StringUtils.isEmpty(pScmRepository.getDeploymentName()) ? serviceId : pScmRepository.getDeploymentName();
        builder.setName(String.format("AGENT-%s-%s", agentName, deploymentName));

        ServiceServletProto.PGetCredentialsRequest.Builder credentialsRequest = ServiceServletProto.PGetCredentialsRequest.newBuilder();
        credentialsRequest.setCredentials(pScmRepository.getCredentials());
        credentialsRequest.setServiceId(serviceId);

        ServiceServletProto.PGetCredentialsResponse response = BackendInterface.get().getCredentials(credentialsRequest.build());
        // An empty token leaves the original credentials value in place, and the repository is
        // still added.
        if (!StringUtils.isEmpty(response.getToken())) {
            builder.setCredentials(response.getToken());
        }

        SourceCodeManager.getInstance().addScmRepository(builder.build());
    }
}
