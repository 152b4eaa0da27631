/*
 * Routes daemon task messages for a requesting service to Jira and source-control helpers, in two
 * forms: a "can perform" check chosen by task category, and a batch "perform" that handles each
 * request in turn. Both ask ServiceManager.withFace for the face of the request's service id,
 * passing a FaceInvoker whose invoke runs the chosen handler with that face and whose faceNotFound
 * supplies the fallback. Jira handlers first rebuild the request's client data with a resolved
 * host and plaintext credentials, taken either from daemon configuration or by decrypting the
 * request's encrypted payload with the face's Cryptonite. Responses echo the service id, category
 * and daemon UUID, or the task UUID and type.
 */
package com.welbezo.bugtale.service.daemontasks;

import com.google.common.base.Strings;
import com.melvelio.source.service.api.Scm;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.jira.DaemonJiraClientUtil;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.ServiceManager.FaceInvoker;
import com.welbezo.bugtale.service.sourcecode.SourceAttachUtil;
import com.welbezo.common.messages.DaemonTasksProto.PCanPerformDaemonTaskRequest;
import com.welbezo.common.messages.DaemonTasksProto.PCanPerformDaemonTaskResponse;
import com.welbezo.common.messages.DaemonTasksProto.PDaemonTaskCategory;
import com.welbezo.common.messages.DaemonTasksProto.PDaemonTaskType;
import com.welbezo.common.messages.DaemonTasksProto.PPerformDaemonTaskRequest;
import com.welbezo.common.messages.DaemonTasksProto.PPerformDaemonTaskRequests;
import com.welbezo.common.messages.DaemonTasksProto.PPerformDaemonTaskResponse;
import com.welbezo.common.messages.DaemonTasksProto.PPerformDaemonTaskResponses;
import com.welbezo.common.messages.JiraProto.PJiraClientCreateIssueRequest;
import com.welbezo.common.messages.JiraProto.PJiraClientCreateIssueResponse;
import com.welbezo.common.messages.JiraProto.PJiraClientCredentials;
import com.welbezo.common.messages.JiraProto.PJiraClientData;
import com.welbezo.common.messages.JiraProto.PJiraClientGetCreateMetaRequest;
import com.welbezo.common.messages.JiraProto.PJiraClientGetCreateMetaResponse;
import com.welbezo.common.messages.JiraProto.PJiraClientValidateSettingsRequest;
import com.welbezo.common.messages.JiraProto.PJiraClientValidateSettingsResponse;
import com.welbezo.common.messages.JiraProto.PJiraGetIssueRequest;
import com.welbezo.common.messages.JiraProto.PJiraGetIssueResponse;
import com.welbezo.common.messages.JiraProto.PJiraGetProjectsRequest;
import com.welbezo.common.messages.JiraProto.PJiraGetProjectsResponse;
import com.welbezo.common.messages.ScmProto.PScmRepository;
import com.welbezo.common.messages.ScmProto.PSourceAttachGetRefsRequest;
import com.welbezo.common.messages.ScmProto.PSourceAttachGetRefsResponse;
import com.welbezo.common.messages.UnobfuscableProto.PJiraClientCredentialsUnobfuscated;
import com.welbezo.common.util.crypto.Cryptonite;
import com.welbezo.common.util.protobuf.JsonFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaemonTasksUtil {
    protected static final Logger logger = LoggerFactory.getLogger(DaemonTasksUtil.class);
    
    //Can perform

    public static PCanPerformDaemonTaskResponse handleCanPerformDaemonTaskRequest(final PCanPerformDaemonTaskRequest canPerformReq) {
        final String requester = canPerformReq.getRequester();
        final String serviceId = canPerformReq.getRequesterServiceId();
        final PDaemonTaskCategory category = canPerformReq.getTaskCategory();
        // The face is looked up by the service id named in the request, and the anonymous
        // FaceInvoker reads the final locals declared above, so they must stay final or
        // effectively final.
        PCanPerformDaemonTaskResponse response = ServiceManager.getInstance().withFace(serviceId, new FaceInvoker<PCanPerformDaemonTaskResponse>() {
            @Override
            public PCanPerformDaemonTaskResponse invoke(ServiceFace serviceFace) {
        logger.info("About to handle \"can perform task\" request ({}) for {}.", category, requester);
                // Only JIRA and SOURCE_ATTACH are answered; any other category throws
                // IllegalStateException instead of producing a false answer.
                switch (category) {
                    case JIRA:
                        return handleCanPerformDaemonTaskJira(canPerformReq, serviceFace);
                    case SOURCE_ATTACH:
                        return handleCanPerformDaemonTaskSourceAttach(canPerformReq, serviceFace);
                    default:
                        throw new IllegalStateException("Unknown daemon task category: " + category);
                }
            }
            @Override
            public PCanPerformDaemonTaskResponse faceNotFound() {
                logger.warn("Can't acquire face to perform task request ({}) for {} ({}).", category, requester, serviceId);
                // With no face the answer is a refusal that still carries the request's service
                // id, its category and this daemon's UUID from the base builder.
                PCanPerformDaemonTaskResponse canPerformResponse = getBaseCanPerformResponseBuilder(canPerformReq, serviceId)
                        .setCanPerformTask(false).build();
                return canPerformResponse;
            }
        });
        return response;    
    }
    
    /**
     * Resolved Jira host and plaintext credentials. The constructor either sets all three fields
     * to non-empty values or throws, so code reading the fields needs no further checks.
     */
    private static class JiraConnectionDetails {
        final String hostname;
        final String username;
        final String password;
        @SuppressWarnings("synthetic-access")
        JiraConnectionDetails(PJiraClientData jiraClientData, ServiceFace serviceFace) {
            String hostname = null;
            String username = null;
            String password = null;
            // When the request asks for daemon-side credentials, the request's own hostname and
            // encrypted payload are not read; host, user and password all come from
            // ServiceConfigHelper.
            if (jiraClientData.getReadCredentialsFromDaemon()) {
                hostname = ServiceConfigHelper.getJiraHostname();
                username = ServiceConfigHelper.getJiraUsername();
                password = ServiceConfigHelper.getJiraPassword();
                logger.debug("Jira credentials read from properties file. Host: {}; Username: {}.", hostname, username);
            } else {
                // Otherwise the host comes from the request in clear, and only the username and
                // password are carried encrypted.
                hostname = jiraClientData.getHostname();
                try {
                    Cryptonite cryptonite =  serviceFace.getCryptonite();
                    String plaintextStr = cryptonite.decryptString(jiraClientData.getEncryptedCredentials());
                    PJiraClientCredentialsUnobfuscated.Builder decryptedCredentials = PJiraClientCredentialsUnobfuscated.newBuilder();
                    JsonFormat.merge(plaintextStr, decryptedCredentials);
                    username = decryptedCredentials.getUsername();
                    password = decryptedCredentials.getPassword();
                } catch(Exception ex) {
                    logger.error("Error decrypting Jira credentials.", ex);
                }
                logger.debug("Jira credentials extracted and decrypted. Host: {}; Username: {}.", hostname, username);
            }
            // All three values must be non-null and non-empty. The exception below reports each
            // one only as valid or invalid, so its message never contains the host, username or
            // password text.
            if (!Strings.isNullOrEmpty(hostname) && !Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
                if (hostname.startsWith("http://") || hostname.startsWith("https://")) {
                    this.hostname = hostname;
                } else {
                    this.hostname = "http://" + hostname;
                }
                this.username = username;
                this.password = password;
            } else {
                String validHost = Strings.isNullOrEmpty(hostname) ? "invalid" : "valid";
                String validUser = Strings.isNullOrEmpty(username) ? "invalid" : "valid";
                String validPass = Strings.isNullOrEmpty(password) ? "invalid" : "valid";
                throw new IllegalStateException(String.format("Invalid Jira credentials. Host: %s; Username: %s; Password: %s", validHost, validUser, validPass));
            }
        }
        
    };
    
    /**
     * Resolves the credentials, then uses the boolean returned by
     * DaemonJiraClientUtil.testConnection directly as canPerformTask. Credentials that are missing
     * or fail to decrypt throw from JiraConnectionDetails before testConnection is called.
     */
    protected static PCanPerformDaemonTaskResponse handleCanPerformDaemonTaskJira(PCanPerformDaemonTaskRequest canPerformReq, ServiceFace serviceFace) {
        final String requester = canPerformReq.getRequester();
        // Here the service id is read from the face, while the caller used the request's service
        // id to find that face.
        String serviceId = serviceFace.getServiceId();
        final JiraConnectionDetails jiraConnDetails = new JiraConnectionDetails(canPerformReq.getJiraData(), serviceFace);
        boolean doCreds401 = DaemonJiraClientUtil.testConnection(requester, serviceId, jiraConnDetails.hostname, jiraConnDetails.username, jiraConnDetails.password);
        boolean canPerformTask = doCreds401;
        PCanPerformDaemonTaskResponse canPerformResponse = getBaseCanPerformResponseBuilder(canPerformReq, serviceId)
                .setCanPerformTask(canPerformTask).build();
        return canPerformResponse;
    }

    /**
     * Answers true only when SourceAttachUtil.getScm returns a non-null Scm for the repository's
     * type, URL and token; no refs are fetched by this check.
     */
    protected static PCanPerformDaemonTaskResponse handleCanPerformDaemonTaskSourceAttach(PCanPerformDaemonTaskRequest canPerformReq, ServiceFace serviceFace) {
        String serviceId = serviceFace.getServiceId();
        PScmRepository pScmRepository = canPerformReq.getScmRepository();
        boolean result = false;
        if (pScmRepository != null) {
            Scm scm = SourceAttachUtil.getScm(pScmRepository.getType(),  pScmRepository.getUrl(),  pScmRepository.getToken());
            result = (scm != null); 
        }
        PCanPerformDaemonTaskResponse canPerformResponse = getBaseCanPerformResponseBuilder(canPerformReq, serviceId)
                .setCanPerformTask(result).build();
        return canPerformResponse;
    }
    
    /**
     * Returns a copy of the given client data with the resolved, scheme-prefixed hostname and the
     * plaintext username and password set as credentials; every other field is copied through
     * toBuilder. Throws IllegalStateException when the credentials cannot be resolved.
     */
    private static PJiraClientData buildJiraClientData(PJiraClientData jiraClientData, ServiceFace serviceFace) {
        final JiraConnectionDetails jiraConnDetails = new JiraConnectionDetails(jiraClientData, serviceFace);
        PJiraClientCredentials.Builder credentialsBuilder = PJiraClientCredentials.newBuilder();
        credentialsBuilder.setUsername(jiraConnDetails.username);
        credentialsBuilder.setPassword(jiraConnDetails.password);
        PJiraClientData retVal = jiraClientData.toBuilder().setHostname(jiraConnDetails.hostname).setCredentials(credentialsBuilder.build()).build();
        return retVal;
    }
    
    /**
     * Shared part of each can-perform response: the given service id, the request's category and
     * the daemon UUID from ServiceManager. Callers add only canPerformTask before building.
     */
    protected static PCanPerformDaemonTaskResponse.Builder 
    getBaseCanPerformResponseBuilder(PCanPerformDaemonTaskRequest canPerformDaemonTaskRequest, String serviceId) {
        PDaemonTaskCategory category = canPerformDaemonTaskRequest.getTaskCategory();
        String daemonUuid = ServiceManager.getInstance().getDaemonUuid();
        return PCanPerformDaemonTaskResponse.newBuilder()
                        .setServiceId(serviceId)
                        .setTaskCategory(category)
                        .setDaemonUuid(daemonUuid);
    }
    
    //Perform

    public static PPerformDaemonTaskResponses handlePerformDaemonTaskRequests(PPerformDaemonTaskRequests reqs) {
        // Responses are added in the order the requests are processed, at most one per request.
        PPerformDaemonTaskResponses.Builder daemonTaskResponses = PPerformDaemonTaskResponses.newBuilder(); 
        for (final PPerformDaemonTaskRequest req : reqs.getDaemonTaskRequestsList()) {
            final PDaemonTaskType taskType = req.getTaskType();
            final String taskUuid = req.getTaskUuid();
            final String requester = req.getRequester();
            final String serviceId = req.getRequesterServiceId();
            // Each request looks up the face for its own requester service id, so a single batch
            // may span several services.
            PPerformDaemonTaskResponse daemonTaskResponse = ServiceManager.getInstance().withFace(serviceId, new FaceInvoker<PPerformDaemonTaskResponse>() {
                @Override
                public PPerformDaemonTaskResponse invoke(ServiceFace serviceFace) {
                    logger.info("About to handle \"perform task\" request for {}. Task UUID: {}; Type: {}.", requester, taskUuid, taskType);
                    // SOURCE_ATTACH_GET_REFS is the one type handled without the face, since it
                    // uses the repository token in the request rather than Jira credentials. Any
                    // other unlisted type throws IllegalStateException.
                    switch (taskType) {
                        case JIRA_VALIDATE_SETTINGS:
                            return performDaemonTaskJiraValidateSettings(req, serviceFace);
                        case JIRA_GET_CREATE_META:
                            return performDaemonTaskJiraGetCreateMeta(req, serviceFace);
                        case JIRA_CREATE_ISSUE:
                            return performDaemonTaskJiraCreateIssue(req, serviceFace);
                        case JIRA_GET_PROJECTS:
                            return performDaemonTaskJiraGetProjects(req, serviceFace);
                        case JIRA_GET_ISSUE:
                            return performDaemonTaskJiraGetIssue(req, serviceFace);
                        case SOURCE_ATTACH_GET_REFS:
                            return performDaemonTaskSourceAttachGetRefs(req);
                        default:
                            throw new IllegalStateException("Unknown daemon task type: " + taskType);
                    }
                }
                @Override
                public PPerformDaemonTaskResponse faceNotFound() {
                    logger.warn("Can't acquire face to \"perform task\" request for {} ({}). Task UUID: {}; Type: {}.", requester, serviceId, taskUuid, taskType);
                    return null;
                }
            });
            // Tasks with no face, and Jira get-issue and get-projects calls with a null result, are left out.
            // Positions in the response list can therefore differ from the request list, so pair
            // them by task UUID.
            if (daemonTaskResponse != null) {
                daemonTaskResponses.addDaemonTaskResponses(daemonTaskResponse);
            }
        }
        return daemonTaskResponses.build();
    }
    
    /**
     * Fetches refs for the repository in the nested get-refs request, using its type, URL and
     * token, and returns them wrapped with the task UUID and type.
     */
    protected static PPerformDaemonTaskResponse performDaemonTaskSourceAttachGetRefs(PPerformDaemonTaskRequest req) {
        PSourceAttachGetRefsRequest sourceAttachGetRefsRequest = req.getSourceAttachGetRefsRequest();
        PScmRepository pScmRepository = sourceAttachGetRefsRequest.getScmRepository();
        PSourceAttachGetRefsResponse getRefsResponse = SourceAttachUtil.getRefs(
                pScmRepository.getType(), pScmRepository.getUrl(), pScmRepository.getToken()
        );
        PPerformDaemonTaskResponse.Builder daemonTaskResponseBuilder = getBasePerformResponseBuilder(req)
                .setSourceAttachGetRefsResponse(getRefsResponse);
        PPerformDaemonTaskResponse daemonTaskResponse = daemonTaskResponseBuilder.build();
        return daemonTaskResponse;
    }

    /**
     * Each Jira perform handler follows the same order: replace the nested client data with
     * resolved credentials, call DaemonJiraClientUtil with requester and service id, then wrap the
     * result in a base response. Resolution must come first because the client util receives only
     * the rebuilt request; if it throws, no Jira call is made.
     */
    protected static PPerformDaemonTaskResponse performDaemonTaskJiraValidateSettings(PPerformDaemonTaskRequest req, ServiceFace serviceFace) {
        final String requester = req.getRequester();
        final String serviceId = req.getRequesterServiceId();
        // After this call the request carries plaintext credentials and a host with a scheme.
        PJiraClientValidateSettingsRequest validateSettingsRequest = decryptValidateSettingsRequest (req.getJiraValidateSettingsRequest(), serviceFace);
        PJiraClientValidateSettingsResponse validateSettingsResponse = DaemonJiraClientUtil.validateSettings(requester, serviceId, validateSettingsRequest);
        PPerformDaemonTaskResponse daemonTaskResponse = getBasePerformResponseBuilder(req)
                .setJiraValidateSettingsResponse(validateSettingsResponse).build();
        return daemonTaskResponse;
    }

    /**
     * Fetches Jira create metadata with the rebuilt request and wraps the result under the task's
     * UUID and type.
     */
    protected static PPerformDaemonTaskResponse performDaemonTaskJiraGetCreateMeta(PPerformDaemonTaskRequest req, ServiceFace serviceFace) {
        final String requester = req.getRequester();
        final String serviceId = req.getRequesterServiceId();
        PJiraClientGetCreateMetaRequest createMetaRequest = decryptGetCreateMetaRequest (req.getJiraGetCreateMetaRequest(), serviceFace);
        PJiraClientGetCreateMetaResponse createMetaResponse = DaemonJiraClientUtil.getCreateMeta(requester, serviceId, createMetaRequest);
        PPerformDaemonTaskResponse daemonTaskResponse = getBasePerformResponseBuilder(req)
                .setJiraGetCreateMetaResponse(createMetaResponse).build();
        return daemonTaskResponse;
    }

    /**
     * Creates a Jira issue with the rebuilt request and wraps the result under the task's UUID and
     * type.
     */
    protected static PPerformDaemonTaskResponse performDaemonTaskJiraCreateIssue(PPerformDaemonTaskRequest req, ServiceFace serviceFace) {
        final String requester = req.getRequester();
        final String serviceId = req.getRequesterServiceId();
        PJiraClientCreateIssueRequest createIssueRequest = decryptCreateIssueRequest (req.getJiraCreateIssueRequest(), serviceFace);
        PJiraClientCreateIssueResponse createIssueResponse = DaemonJiraClientUtil.createIssue(requester, serviceId, createIssueRequest);
        PPerformDaemonTaskResponse daemonTaskResponse = getBasePerformResponseBuilder(req)
                .setJiraCreateIssueResponse(createIssueResponse).build();
        return daemonTaskResponse;
    }

    /**
     * Unlike the other Jira calls, only the rebuilt client data is passed on, not the whole
     * request. A null project list makes this method return null.
     */
    protected static PPerformDaemonTaskResponse performDaemonTaskJiraGetProjects(PPerformDaemonTaskRequest req, ServiceFace serviceFace) {
        final String requester = req.getRequester();
        final String serviceId = req.getRequesterServiceId();
        PJiraGetProjectsRequest getProjectsRequest = decryptGetProjectRequest (req.getJiraGetProjectsRequest(), serviceFace);
        // Only the rebuilt client data goes to getAllProjects; no other field of the request is
        // passed on.
        PJiraGetProjectsResponse getProjectsResponse = DaemonJiraClientUtil.getAllProjects(requester, serviceId, getProjectsRequest.getJiraClientData());
        // Returning null here is what makes the batch loop leave this task out of the responses.
        if (getProjectsResponse == null) {
            return null;
        }
        PPerformDaemonTaskResponse daemonTaskResponse = getBasePerformResponseBuilder(req)
                .setJiraGetProjectsResponse(getProjectsResponse).build();
        return daemonTaskResponse;
    }

    /**
     * Fetches one Jira issue with the rebuilt request; as with the project list, a null result
     * yields null and the batch loop skips the task.
     */
    protected static PPerformDaemonTaskResponse performDaemonTaskJiraGetIssue(PPerformDaemonTaskRequest req, ServiceFace serviceFace) {
        final String requester = req.getRequester();
        final String serviceId = req.getRequesterServiceId();
        PJiraGetIssueRequest getIssueRequest = decryptGetIssueRequest (req.getJiraGetIssueRequest(), serviceFace);
        PJiraGetIssueResponse getIssueResponse = DaemonJiraClientUtil.getIssue(requester, serviceId, getIssueRequest);
        if (getIssueResponse == null) {
            return null;
        }
        PPerformDaemonTaskResponse daemonTaskResponse = getBasePerformResponseBuilder(req)
                .setJiraGetIssueResponse(getIssueResponse).build();
        return daemonTaskResponse;
    }
    
    /**
     * Every perform response carries the request's task UUID and type, which lets callers match
     * responses to requests after some have been skipped.
     */
    private static PPerformDaemonTaskResponse.Builder getBasePerformResponseBuilder(PPerformDaemonTaskRequest req) {
        final String taskUuid = req.getTaskUuid();
        final PDaemonTaskType taskType = req.getTaskType();
        return PPerformDaemonTaskResponse.newBuilder()
                .setTaskUuid(taskUuid)
                .setTaskType(taskType);
    }
    
    /**
     * Each of these helpers swaps only the nested client data for the result of
     * buildJiraClientData and keeps every other field of the request. On the daemon-credentials
     * path the values come from configuration, so nothing is decrypted.
     */
    private static PJiraClientValidateSettingsRequest decryptValidateSettingsRequest(PJiraClientValidateSettingsRequest validateSettingsRequest, ServiceFace serviceFace) {
        PJiraClientData pJiraClientData = buildJiraClientData(validateSettingsRequest.getJiraClientData(), serviceFace);
        PJiraClientValidateSettingsRequest retVal = validateSettingsRequest.toBuilder().setJiraClientData(pJiraClientData).build();
        return retVal;
    }
    
    /**
     * Same replacement of the nested client data, for the create-metadata request.
     */
    private static PJiraClientGetCreateMetaRequest decryptGetCreateMetaRequest(PJiraClientGetCreateMetaRequest getCreateMetaRequest, ServiceFace serviceFace) {
        PJiraClientData pJiraClientData = buildJiraClientData(getCreateMetaRequest.getJiraClientData(), serviceFace);
        PJiraClientGetCreateMetaRequest retVal = getCreateMetaRequest.toBuilder().setJiraClientData(pJiraClientData).build();
        return retVal;
    }
    
    /**
     * Same replacement of the nested client data, for the create-issue request.
     */
    private static PJiraClientCreateIssueRequest decryptCreateIssueRequest(PJiraClientCreateIssueRequest createIssueRequest, ServiceFace serviceFace) {
        PJiraClientData pJiraClientData = buildJiraClientData(createIssueRequest.getJiraClientData(), serviceFace);
        PJiraClientCreateIssueRequest retVal = createIssueRequest.toBuilder().setJiraClientData(pJiraClientData).build();
        return retVal;
    }
    
    /**
     * Same replacement of the nested client data, for the project-list request; its caller then
     * reads only that client data back out.
     */
    private static PJiraGetProjectsRequest decryptGetProjectRequest(PJiraGetProjectsRequest getProjectsRequest, ServiceFace serviceFace) {
        PJiraClientData pJiraClientData = buildJiraClientData(getProjectsRequest.getJiraClientData(), serviceFace);
        PJiraGetProjectsRequest retVal = getProjectsRequest.toBuilder().setJiraClientData(pJiraClientData).build();
        return retVal;
    }
    
    /**
     * Same replacement of the nested client data, for the single-issue request.
     */
    private static PJiraGetIssueRequest decryptGetIssueRequest(PJiraGetIssueRequest getIssueRequest, ServiceFace serviceFace) {
        PJiraClientData pJiraClientData = buildJiraClientData(getIssueRequest.getJiraClientData(), serviceFace);
        PJiraGetIssueRequest retVal = getIssueRequest.toBuilder().setJiraClientData(pJiraClientData).build();
        return retVal;
    }
    
}
