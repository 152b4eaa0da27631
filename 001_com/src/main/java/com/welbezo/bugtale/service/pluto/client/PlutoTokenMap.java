/*
 * Holds the token values that PlutoMetricPattern.buildMetricName substitutes into ${token}
 * placeholders. Because it is a HashMap<String, String>, it is handed straight to StrSubstitutor
 * as the lookup. Each put method stores a value under a fixed token key and returns this, so
 * builders can chain calls, and a later put for the same token replaces the earlier value. Most
 * values pass through sanitize first; the entrypointmetrics, metric and systemmetrics tokens, the
 * event link, first-seen and event id are stored as given.
 */
package com.welbezo.bugtale.service.pluto.client;

import java.util.HashMap;

public class PlutoTokenMap extends HashMap<String, String>
{

    private static final long serialVersionUID = -3771153260603343354L;

    /**
     * Each key is the name a pattern writes inside ${...}, for example ${server}.
     */
    private static final String TOKEN_SERVICE_ID = "serviceid";
    public static final String TOKEN_HOST_NAME = "server";
    private static final String TOKEN_AGENT_PID = "applicationpid";
    public static final String TOKEN_AGENT_NAME = "application";
    private static final String TOKEN_DEPLOYMENT_NAME = "deployment";
    private static final String TOKEN_VIEW_NAME = "viewname";
    private static final String TOKEN_CLASS_NAME = "class";
    private static final String TOKEN_METHOD_NAME = "method";

    private static final String TOKEN_EVENT_NAME_DEPRECATED = "event";

    private static final String TOKEN_EVENT_NAME = "eventname";
    private static final String TOKEN_EVENT_TYPE = "eventtype";
    private static final String TOKEN_ENTRY_POINT_CLASS_NAME = "entrypointclass";
    private static final String TOKEN_ENTRY_POINT_METHOD_NAME_DEPRECATED = "entrypointmethod";
    private static final String TOKEN_ENTRY_POINT_METHOD_NAME = "entrypointmethodname";
    private static final String TOKEN_ENTRY_POINT_METHOD_DESC = "entrypointmethoddesc";
    private static final String TOKEN_TINY_URL_KEY = "eventlink";
    private static final String TOKEN_FIRST_DEPLOYMENT_NAME = "introducedby";
    private static final String TOKEN_LABEL_NAMES = "labels";
    private static final String TOKEN_INFRA_LABEL = "infra";
    private static final String TOKEN_JIRA_ISSUE_KEY = "jiraissuekey";
    private static final String TOKEN_EVENT_ID = "eventid";
    private static final String TOKEN_FIRST_SEEN = "firstseen";

    private static final String TOKEN_ENTRY_POINT_METRIC_NAME = "entrypointmetrics";
    private static final String TOKEN_CUSTOM_METRIC_NAME = "metric";

    public static final String TOKEN_CYCLOPS_METRIC_NAME = "systemmetrics";

    /**
     * Package-private so HEALTH_PATTERN in PlutoMetricPattern can name it.
     */
    static final String TOKEN_HEALTH_METRIC_NAME = "healthmetricname";

    public PlutoTokenMap()
    {
    }

    public PlutoTokenMap putServiceId(String val)
    {
        putSanitized(TOKEN_SERVICE_ID, val);
        return this;
    }

    public PlutoTokenMap putServerName(String val)
    {
        putSanitized(TOKEN_HOST_NAME, val);
        return this;
    }

    public PlutoTokenMap putAgentPid(String val)
    {
        putSanitized(TOKEN_AGENT_PID, val);
        return this;
    }

    /**
     * The decimal text of a pid, such as '4321', is unchanged by sanitize, and a negative value
     * keeps its '-'.
     */
    public PlutoTokenMap putAgentPid(long val)
    {
        return putAgentPid(Long.toString(val));
    }

    public PlutoTokenMap putAgentName(String val)
    {
        putSanitized(TOKEN_AGENT_NAME, val);
        return this;
    }

    public PlutoTokenMap putDeploymentName(String val)
    {
        putSanitized(TOKEN_DEPLOYMENT_NAME, val);
        return this;
    }

    public PlutoTokenMap putViewName(String val)
    {
        putSanitized(TOKEN_VIEW_NAME, val);
        return this;
    }

    public PlutoTokenMap putClassName(String val)
    {
        putSanitized(TOKEN_CLASS_NAME, val);
        return this;
    }

    public PlutoTokenMap putMethodName(String val)
    {
        putSanitized(TOKEN_METHOD_NAME, val);
        return this;
    }

    public PlutoTokenMap putEventName(String val)
    {
        putSanitized(TOKEN_EVENT_NAME, val);

        // store event name by both naming conventions (for backward compatibility)
        putSanitized(TOKEN_EVENT_NAME_DEPRECATED, val);
        return this;
    }

    public PlutoTokenMap putEventType(String val)
    {
        putSanitized(TOKEN_EVENT_TYPE, val);
        return this;
    }

    public PlutoTokenMap putEntryPointClassName(String val)
    {
        putSanitized(TOKEN_ENTRY_POINT_CLASS_NAME, val);
        return this;
    }

    public PlutoTokenMap putEntryPointMethodName(String val)
    {
        putSanitized(TOKEN_ENTRY_POINT_METHOD_NAME, val);

        // store entry point by both naming conventions (for backward compatibility)
        putSanitized(TOKEN_ENTRY_POINT_METHOD_NAME_DEPRECATED, val);
        return this;
    }

    public PlutoTokenMap putEntryPointMethodDesc(String val)
    {
        putSanitized(TOKEN_ENTRY_POINT_METHOD_DESC, val);
        return this;
    }

    /**
     * Stored without sanitize, so dots and other characters in the key stay as given.
     */
    public PlutoTokenMap putTinyUrlKey(String val)
    {
        put(TOKEN_TINY_URL_KEY, val);
        return this;
    }

    public PlutoTokenMap putFirstDeploymentName(String val)
    {
        putSanitized(TOKEN_FIRST_DEPLOYMENT_NAME, val);
        return this;
    }

    public PlutoTokenMap putLabelNames(String val)
    {
        putSanitized(TOKEN_LABEL_NAMES, val);
        return this;
    }

    public PlutoTokenMap putInfraLabel(String val)
    {
        putSanitized(TOKEN_INFRA_LABEL, val);
        return this;
    }

    public PlutoTokenMap putJiraIssueKey(String val)
    {
        putSanitized(TOKEN_JIRA_ISSUE_KEY, val);
        return this;
    }

    public PlutoTokenMap putHealthMetricName(String val)
    {
        putSanitized(TOKEN_HEALTH_METRIC_NAME, val);
        return this;
    }

    /**
     * Stored unsanitized, so a name such as 'db.query.time' keeps its dots; whitespace, ':' and
     * '|' are still escaped later by buildMetricName.
     */
    public PlutoTokenMap putEntryPointMetricName(String val)
    {
        put(TOKEN_ENTRY_POINT_METRIC_NAME, val);
        return this;
    }

    public PlutoTokenMap putCustomMetricName(String val)
    {
        put(TOKEN_CUSTOM_METRIC_NAME, val);
        return this;
    }

    public PlutoTokenMap putFirstSeen(String val)
    {
        put(TOKEN_FIRST_SEEN, val);
        return this;
    }

    public PlutoTokenMap putCyclopsMetricName(String val)
    {
        put(TOKEN_CYCLOPS_METRIC_NAME, val);
        return this;
    }

    /**
     * Stored as decimal text, so 42 becomes '42'.
     */
    public PlutoTokenMap putEventId(int val)
    {
        put(TOKEN_EVENT_ID, Integer.toString(val));
        return this;
    }

    /**
     * A null val is stored as null, and StrSubstitutor then treats the token as unresolved and
     * leaves ${token} in the name.
     */
    private void putSanitized(String key, String val)
    {
        put(key, sanitize(val));
    }

    /**
     * Dots become dashes first, so a value such as 'web.1' adds no level to dot-separated patterns
     * like HEALTH_PATTERN. Every other character outside letters, digits, '_' and '-' then becomes
     * '_'. Example: 'my.app v2:prod' gives 'my-app_v2_prod'.
     */
    private static String sanitize(String value)
    {
        if (value == null) {
            return null;
        }

        // First replace . with -, then replace all remaining illegal characters with _
        return value.replaceAll("\\.", "-").replaceAll("[^A-Za-z0-9_-]", "_");
    }

}
