/*
 * Routes Jira client operations (connection test, settings validation, create metadata, issue
 * creation, project listing, issue lookup) to JiraClientUtil, adding the same two timeouts and one
 * shared proxy to every call. The proxy is built once, when the class is first loaded, from the
 * Jira proxy host, port and credentials in ServiceConfigHelper; without a usable host it stays
 * null. Each public method is a stateless pass-through, so the only shared state is that proxy and
 * the JVM-wide default Authenticator the initializer installs.
 */
package com.welbezo.bugtale.service.jira;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.common.messages.JiraProto;
import com.welbezo.common.util.integration.jira.JiraClientUtil;
import com.welbezo.common.util.string.StringUtil;
import com.welbezo.common.util.url.UrlUtil;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

public class DaemonJiraClientUtil {

    /**
     * Used as the connect timeout on every JiraClientUtil call made here, alongside READ_TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 60000;

    private static final int DEFAULT_PORT = 80;

    /**
     * Set only by initJiraProxy; it stays null when no usable proxy host is configured and is
     * handed to JiraClientUtil as is.
     */
    private static Proxy proxy;

    static {
        // Runs once, when the class is first loaded, so later changes to the proxy settings are
        // not picked up by this class.
        initJiraProxy();
    }

    private static void initJiraProxy() {
        // If StringUtil.isSafe rejects the configured proxy host, neither an authenticator nor a
        // proxy is installed.
        if (!StringUtil.isSafe(ServiceConfigHelper.getJiraProxyHost()))
            return;

        final String hostname = UrlUtil.getHostName(ServiceConfigHelper.getJiraProxyHost());

        Authenticator auth = new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                // The user name and password are read from ServiceConfigHelper each time
                // authentication is requested, not captured when the proxy is set up.
                return new PasswordAuthentication(ServiceConfigHelper.getJiraProxyUserName(), ServiceConfigHelper.getJiraProxyPassword().toCharArray());
            }
        };
        // Authenticator.setDefault is process-wide, so these credentials answer any authentication
        // request in the JVM, not only those from Jira calls.
        Authenticator.setDefault(auth);

        int port = ServiceConfigHelper.getJiraProxyPort();
        // A port of -1 from the config falls back to DEFAULT_PORT, so a host with no port set is
        // reached at host:80.
        if (port == -1)
            port = DEFAULT_PORT;

        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostname, port));
    }

    public static boolean testConnection(String takipiUsername, String serviceId, String hostname, String username, String password) {
        return JiraClientUtil.testConnection(takipiUsername, serviceId, hostname, username, password, CONNECT_TIMEOUT, READ_TIMEOUT, proxy);
    }

    public static JiraProto.PJiraClientValidateSettingsResponse validateSettings(String takipiUsername, String serviceId, JiraProto.PJiraClientValidateSettingsRequest request) {
        // Only the client data is taken from the request here, while the other request-based
        // methods forward the whole request.
        return JiraClientUtil.validateSettings(takipiUsername, serviceId, request.getJiraClientData(), CONNECT_TIMEOUT, READ_TIMEOUT, proxy);
    }

    public static JiraProto.PJiraClientGetCreateMetaResponse getCreateMeta(String takipiUsername, String serviceId, JiraProto.PJiraClientGetCreateMetaRequest request) {
        return JiraClientUtil.getCreateMeta(takipiUsername, serviceId, request, CONNECT_TIMEOUT, READ_TIMEOUT, proxy);
    }

    public static JiraProto.PJiraClientCreateIssueResponse createIssue(String takipiUsername, String serviceId, JiraProto.PJiraClientCreateIssueRequest request) {
        return JiraClientUtil.createIssue(takipiUsername, serviceId, request, CONNECT_TIMEOUT, READ_TIMEOUT, proxy);
    }
    
    public static JiraProto.PJiraGetProjectsResponse getAllProjects(String takipiUsername, String serviceId, JiraProto.PJiraClientData jiraClientData) {
    	return JiraClientUtil.getAllProjects(takipiUsername, serviceId, jiraClientData, CONNECT_TIMEOUT, READ_TIMEOUT, proxy);
    }
    
    public static JiraProto.PJiraGetIssueResponse getIssue(String takipiUsername, String serviceId, JiraProto.PJiraGetIssueRequest request) {
    	return JiraClientUtil.getIssue(takipiUsername, serviceId, request, CONNECT_TIMEOUT, READ_TIMEOUT, proxy);
    }    
}
