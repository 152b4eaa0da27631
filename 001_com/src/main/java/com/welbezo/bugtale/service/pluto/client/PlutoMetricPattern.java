/*
 * Builds the token maps that feed metric name patterns, and turns a pattern plus a token map into
 * a final metric name. Health maps hold only the server and health metric name. The JVM pulse,
 * system metrics, metrics, view and event maps start from the common service, agent and server
 * tokens and then add their own. buildMetricName fills ${token} placeholders from the map first,
 * then from JVM system properties, and finally escapes the characters the StatsD line format uses
 * as separators.
 */
package com.welbezo.bugtale.service.pluto.client;

import com.google.common.base.Strings;

import org.apache.commons.lang3.text.StrSubstitutor;

public class PlutoMetricPattern
{

    /**
     * Filled by the health token maps, which set only the server and healthmetricname tokens.
     * Server "web.1" with "s3-calls" gives "melvelio.diagnostics.web-1.s3-calls", because
     * putServerName turns dots into dashes.
     */
    public static final String HEALTH_PATTERN = String.format("melvelio.diagnostics.${%s}.${%s}",
            PlutoTokenMap.TOKEN_HOST_NAME, PlutoTokenMap.TOKEN_HEALTH_METRIC_NAME);

    /**
     * Each of these names reaches the healthmetricname token through its matching build...TokenMap
     * method below.
     */
    private static final String BE_CALLS_METRIC_NAME = "backend-calls";
    private static final String BE_ERRORS_METRIC_NAME = "backend-errors";

    private static final String S3_CALLS_METRIC_NAME = "s3-calls";
    private static final String S3_ERRORS_METRIC_NAME = "s3-errors";

    private static final String STORAGE_CALLS_METRIC_NAME = "storage-calls";
    private static final String STORAGE_ERRORS_METRIC_NAME = "storage-errors";

    private static final String DAEMON_PULSE_METRIC_NAME = "daemon-pulse";

    private static final String SNAPSHOT_ERRORS_METRIC_NAME = "snapshot-errors";
    private static final String SNAPSHOT_THROTTLED_METRIC_NAME = "snapshot-throttled";
    private static final String SNAPSHOT_SUCCESS_METRIC_NAME = "snapshot-success";

    public static final String UNNAMED_APPLICATION = "unnamed_application";
    public static final String UNNAMED_SERVER = "unnamed_server";
    public static final String UNNAMED_DEPLOYMENT = "unnamed_deployment";

    public static final String EVENT_TYPE_CAUGHT = "caught_exception";
    public static final String EVENT_TYPE_UNCAUGHT = "uncaught_exception";
    public static final String EVENT_TYPE_SWALLOWED = "swallowed_exception";
    public static final String EVENT_TYPE_LOG_WARNING = "log_warning";
    public static final String EVENT_TYPE_LOG_ERROR = "log_error";
    public static final String EVENT_TYPE_HTTP_ERROR = "http_error";
    public static final String EVENT_TYPE_TIMER = "timer";
    public static final String EVENT_TYPE_APOLLO = "custom";
    public static final String EVENT_TYPE_APPD = "appd";
    public static final String EVENT_TYPE_NEWRELIC = "newrelic";

    public static final String MISSING_TOKEN_VALUE = "null";

    public static PlutoTokenMap buildBackendCallsTokenMap(String machineName)
    {
        return buildHealthTokenMap(BE_CALLS_METRIC_NAME, machineName);
    }

    public static PlutoTokenMap buildBackendErrorsTokenMap(String machineName)
    {
        return buildHealthTokenMap(BE_ERRORS_METRIC_NAME, machineName);
    }

    public static PlutoTokenMap buildS3CallsTokenMap(String machineName)
    {
        return buildHealthTokenMap(S3_CALLS_METRIC_NAME, machineName);
    }

    public static PlutoTokenMap buildS3ErrorsTokenMap(String machineName)
    {
        return buildHealthTokenMap(S3_ERRORS_METRIC_NAME, machineName);
    }

    public static PlutoTokenMap buildStorageCallsTokenMap(String machineName)
    {
        return buildHealthTokenMap(STORAGE_CALLS_METRIC_NAME, machineName);
    }

    public static PlutoTokenMap buildStorageErrorsTokenMap(String machineName)
    {
        return buildHealthTokenMap(STORAGE_ERRORS_METRIC_NAME, machineName);
    }

    public static PlutoTokenMap buildDaemonPulseTokenMap(String machineName)
    {
        return buildHealthTokenMap(DAEMON_PULSE_METRIC_NAME, machineName);
    }

    public static PlutoTokenMap buildSnapshotErrorsTokenMap(String machineName)
    {
        return buildHealthTokenMap(SNAPSHOT_ERRORS_METRIC_NAME, machineName);
    }

    public static PlutoTokenMap buildSnapshotThrottledTokenMap(String machineName)
    {
        return buildHealthTokenMap(SNAPSHOT_THROTTLED_METRIC_NAME, machineName);
    }

    public static PlutoTokenMap buildSnapshotsSuccessTokenMap(String machineName)
    {
        return buildHealthTokenMap(SNAPSHOT_SUCCESS_METRIC_NAME, machineName);
    }

    /**
     * Adds the deployment to the common tokens, plus the systemmetrics token; that value is stored
     * unsanitized, so dots in the metric name stay dots.
     */
    public static PlutoTokenMap buildCyclopsTokenMap(String serviceId, long agentPid, String agentName,
            String machineName, String deploymentName, String metricName)
    {
        return buildCommonTokenMap(serviceId, agentPid, agentName, machineName)
                .putDeploymentName(deploymentName)
                .putCyclopsMetricName(metricName);
    }

    /**
     * Sanitizes machineName, so 'web.1' becomes 'web-1', and stores metricName under
     * healthmetricname; no service or agent tokens are set.
     */
    private static PlutoTokenMap buildHealthTokenMap(String metricName, String machineName)
    {
        return new PlutoTokenMap().putServerName(machineName).putHealthMetricName(metricName);
    }

    /**
     * Holds only the four common tokens. A pattern that names deployment or any other token keeps
     * that placeholder unless a system property of the same name exists.
     */
    public static PlutoTokenMap buildJvmPulseTokenMap(String serviceId, long agentPid,
            String agentName, String machineName)
    {
        return buildCommonTokenMap(serviceId, agentPid, agentName, machineName);
    }

    /**
     * metricName goes unsanitized into both the metric and entrypointmetrics tokens, so either
     * placeholder resolves to the same text. The deployment and entry-point values are sanitized,
     * and setting the entry-point method name also fills entrypointmethod.
     */
    public static PlutoTokenMap buildMetricsTokenMap(String serviceId, long agentPid,
            String agentName, String machineName, String deploymentName, String metricName,
            String entryPointClassName, String entryPointMethodName, String entryPointMethodDesc)
    {
        return buildCommonTokenMap(serviceId, agentPid, agentName, machineName)
                .putDeploymentName(deploymentName)
                .putEntryPointClassName(entryPointClassName)
                .putEntryPointMethodName(entryPointMethodName)
                .putEntryPointMethodDesc(entryPointMethodDesc)
                .putCustomMetricName(metricName)
                .putEntryPointMetricName(metricName);
    }

    public static PlutoTokenMap buildViewTokenMap(String serviceId, long agentPid,
            String agentName, String machineName, String deploymentName, String viewName)
    {
        return buildCommonTokenMap(serviceId, agentPid, agentName, machineName)
                .putDeploymentName(deploymentName)
                .putViewName(viewName);
    }

    /**
     * tinyUrlKey and firstSeen are stored as given, and eventId is stored as its decimal text (42
     * gives '42'); the other strings are sanitized. eventName is also stored under 'event', and
     * entryPointMethodName under 'entrypointmethod'.
     */
    public static PlutoTokenMap buildEventTokenMap(String serviceId, long agentPid,
            String agentName, String machineName, String deploymentName, String className,
            String methodName, String eventName, String eventType, String entryPointClassName,
            String entryPointMethodName, String tinyUrlKey, String firstDeploymentName,
            String labelNames, String infraLabel, String jiraIssueKey, String firstSeen,
            int eventId)
    {
        return buildCommonTokenMap(serviceId, agentPid, agentName, machineName)
                .putDeploymentName(deploymentName)
                .putClassName(className)
                .putMethodName(methodName)
                .putEventName(eventName)
                .putEventType(eventType)
                .putEntryPointClassName(entryPointClassName)
                .putEntryPointMethodName(entryPointMethodName)
                .putTinyUrlKey(tinyUrlKey)
                .putFirstDeploymentName(firstDeploymentName)
                .putLabelNames(labelNames)
                .putInfraLabel(infraLabel)
                .putJiraIssueKey(jiraIssueKey)
                .putFirstSeen(firstSeen)
                .putEventId(eventId);
    }

    /**
     * Starting map for the agent-scoped builders: agentPid 4321 becomes '4321', and the service,
     * agent and server names are sanitized. Later put calls on the returned map add tokens, and a
     * put for a token already present replaces its value.
     */
    private static PlutoTokenMap buildCommonTokenMap(String serviceId, long agentPid,
            String agentName, String machineName)
    {
        return new PlutoTokenMap().putServiceId(serviceId)
                .putAgentPid(agentPid)
                .putAgentName(agentName)
                .putServerName(machineName);
    }

    public static String buildMetricName(String metricNamePattern, PlutoTokenMap tokenMap)
    {
        // Returns null for a null or empty pattern. Example: 'app.${server}.${metric}' with server
        // 'web-1' and metric 'req time' resolves to 'app.web-1.req time' and escapes to
        // 'app.web-1.req_time'.
        if (Strings.isNullOrEmpty(metricNamePattern)) {
            return null;
        }

        // first replace any tokens in our context
        String withLocalVars = StrSubstitutor.replace(metricNamePattern, tokenMap);

        // next replace any tokens in the system properties
        String withAllVars = StrSubstitutor.replaceSystemProperties(withLocalVars);

        // A token missing from the map, or mapped to null, keeps its ${name} text through both
        // passes unless a system property of that name exists, so it stays in the escaped result.
        return escapeName(withAllVars);
    }

    /**
     * Turns each whitespace, ':' and '|' into '_'. The StatsD client joins name, value and type
     * with ':' and '|', and separates lines with newlines.
     */
    private static String escapeName(String name)
    {
        // TODO centralize API for escaping a metric name
        return name.replaceAll("[\\s:|]", "_");
    }

}
