/*
 * Wraps a Jira client behind static calls that take the caller's connection data, timeouts and an
 * optional proxy, and return protobuf responses instead of throwing. Each public call builds a
 * fresh JiraClient, makes one or more requests, logs the outcome under takipiUsername and
 * serviceId, and turns any failure into a failed response or null. Create-meta and project
 * listings are parsed with json-simple and cut down to the few keys kept below before being
 * returned. Issue creation can rewrite its request once: rejected components are moved into labels
 * and the call is made again.
 */
package com.welbezo.common.util.integration.jira;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.welbezo.common.messages.JiraProto.PJiraClientCreateIssueRequest;
import com.welbezo.common.messages.JiraProto.PJiraClientCreateIssueResponse;
import com.welbezo.common.messages.JiraProto.PJiraClientCredentials;
import com.welbezo.common.messages.JiraProto.PJiraClientData;
import com.welbezo.common.messages.JiraProto.PJiraClientGetCreateMetaRequest;
import com.welbezo.common.messages.JiraProto.PJiraClientGetCreateMetaResponse;
import com.welbezo.common.messages.JiraProto.PJiraClientValidateSettingsResponse;
import com.welbezo.common.messages.JiraProto.PJiraGetIssueRequest;
import com.welbezo.common.messages.JiraProto.PJiraGetIssueResponse;
import com.welbezo.common.messages.JiraProto.PJiraGetProjectsResponse;
import com.welbezo.common.messages.UnobfuscableProto.PJiraIssueUnobfuscated;
import com.welbezo.common.messages.UnobfuscableProto.PJiraUserUnobfuscated;
import com.welbezo.common.messages.UnobfuscableProto.PJiraUsersUnobfuscated;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.integration.jira.model.GsonParser;
import com.welbezo.common.util.integration.jira.model.JiraRequest;
import com.welbezo.common.util.integration.jira.model.update.JiraComponent;
import com.welbezo.common.util.integration.jira.model.update.JiraOperation;
import com.welbezo.common.util.string.StringUtil;
import com.welbezo.common.util.url.UrlUtil;

import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every method is static, and each call opens its own client, so calls
 * don't depend on order.
 */
public class JiraClientUtil {

    private static final Logger logger = LoggerFactory.getLogger(JiraClientUtil.class);

    /**
     * Custom field type id; when it appears anywhere in the raw create-meta text, the accounts
     * list is also fetched.
     */
    private static final String TEMPO_ACCOUNTS_CUSTOM_FIELD_NAME = "com.tempoplugin.tempo-accounts:accounts.customfield";
    /**
     * Custom field type id for user pickers; its presence triggers a lookup of picker users
     * through the field's autoCompleteUrl.
     */
    private static final String JIRA_USER_PICKER_CUSTOM_FIELD_NAME = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
    /**
     * Searched with find() over the error body of a failed create, so it matches anywhere in the
     * text, across any characters between the three parts.
     */
    private static final Pattern componentPattern = Pattern.compile("errors.*Component name.*is not valid");

    /**
     * Returns true only if both client creation and the test request succeed; any exception gives
     * false, and the exception itself is not logged.
     */
    public static boolean testConnection(String takipiUsername, String serviceId, String hostname, String username, String password, int connectTimeout, int readTimeout,
                                         Proxy proxy) {
        logger.info("Testing connection to JIRA for {} ({})", takipiUsername, serviceId);

        try {
            JiraClient jiraClient = JiraClient.create(hostname, username, password, connectTimeout, readTimeout, proxy);

            jiraClient.testConnection();
            logger.info("JIRA test connection succeeded for {} ({}).", takipiUsername, serviceId);

            return true;
        } catch (Exception ex) {
            logger.error("JIRA test connection failed for {} ({}).", takipiUsername, serviceId);

            return false;
        }
    }

    /**
     * Reads the host name and the user name and password from the client data and passes them
     * unchanged to JiraClient.create.
     */
    private static JiraClient createClient(PJiraClientData jiraClientData, int connectTimeout, int readTimeout, Proxy proxy) {
        String hostname = jiraClientData.getHostname();
        PJiraClientCredentials credentials = jiraClientData.getCredentials();
        String username = credentials.getUsername();
        String password = credentials.getPassword();

        return JiraClient.create(hostname, username, password, connectTimeout, readTimeout, proxy);
    }

    public static PJiraClientValidateSettingsResponse validateSettings(String takipiUsername, String serviceId,
                                                                       PJiraClientData jiraClientData, int connectTimeout, int readTimeout) {
        return validateSettings(takipiUsername, serviceId, jiraClientData, connectTimeout, readTimeout, null);
    }

    /**
     * Two nested catches give two messages: the outer one covers failures while building the
     * client and always gives the generic message, and the inner one covers the test request and
     * reports an SSL error when one is found.
     */
    public static PJiraClientValidateSettingsResponse validateSettings(String takipiUsername, String serviceId,
                                                                       PJiraClientData jiraClientData, int connectTimeout, int readTimeout,
                                                                       Proxy proxy) {
        logger.info("Validating JIRA settings for {} ({})", takipiUsername, serviceId);
        try {
            JiraClient jiraClient = createClient(jiraClientData, connectTimeout, readTimeout, proxy);
            try {
                jiraClient.testConnection();
            } catch (Exception ex) {
                logger.error("Validate JIRA setting failed for {} ({}).", takipiUsername, serviceId, ex);
                String errorMessage = isSSLError(ex) ? "Unable to connect to Jira. SSL error." : "Unable to connect to Jira. Please review the details and try again.";
                return PJiraClientValidateSettingsResponse.newBuilder().setSuccess(false).setErrorMessage(errorMessage)
                        .build();
            }

        } catch (Exception ex) {
            logger.error("Validate JIRA setting failed for {} ({}).", takipiUsername, serviceId, ex);
            return PJiraClientValidateSettingsResponse.newBuilder().setSuccess(false)
                    .setErrorMessage("Unable to connect to Jira. Please review the details and try again.").build();
        }
        logger.info("Validate JIRA setting succeeded for {} ({}).", takipiUsername, serviceId);

        return PJiraClientValidateSettingsResponse.newBuilder().setSuccess(true).build();
    }

    /**
     * Looks only one level deep: an SSLException that is the cause of the cause is not detected
     * and yields the generic message.
     */
    private static boolean isSSLError(Throwable e) {
        return e instanceof SSLException || e.getCause() instanceof SSLException;
    }

    public static PJiraClientGetCreateMetaResponse getCreateMeta(String takipiUsername, String serviceId, PJiraClientGetCreateMetaRequest request,
                                                                 int connectTimeout, int readTimeout) {
        return getCreateMeta(takipiUsername, serviceId, request, connectTimeout, readTimeout, null);
    }

    /**
     * Never throws and never returns null: on any exception it logs and returns whatever the
     * builder holds so far, so a caller may get the create-meta JSON without the user lists if a
     * later request fails.
     */
    public static PJiraClientGetCreateMetaResponse getCreateMeta(String takipiUsername, String serviceId, PJiraClientGetCreateMetaRequest request,
                                                                 int connectTimeout, int readTimeout, Proxy proxy) {
        PJiraClientGetCreateMetaResponse.Builder response = PJiraClientGetCreateMetaResponse.newBuilder();
        try {

            PJiraClientData jiraClientData = request.getJiraClientData();
            JiraClient jiraClient = createClient(jiraClientData, connectTimeout, readTimeout, proxy);

            List<String> projectKeys = request.getProjectKeysList();
            List<String> projectIds = request.getProjectIdsList();
            List<String> issuetypeNames = request.getIssuetypeNamesList();
            boolean expand = request.getExpand();

            logger.info("Getting JIRA create meta for {} ({}) (prjects: {}|{}) (issues: {}) (expand? {})", takipiUsername, serviceId, projectKeys, projectIds,
                    issuetypeNames, expand);
            String createMetaJson = jiraClient.getCreateMeta(projectKeys, projectIds, issuetypeNames, expand);
            // Stays null when no project keys are given or the lookup returns null; the picker
            // fallback below then receives this value as it is.
            PJiraUsersUnobfuscated assignableUsers = null;

            if (!Strings.isNullOrEmpty(createMetaJson)) {
                response.setCreateMetaJson(thinCreateMetaJson(createMetaJson).toJSONString());
                // The lookups for users, accounts and picker users run only when project keys are
                // given; a request by project ids alone returns just the thinned create-meta.
                if (!CollectionUtil.safeIsEmpty(projectKeys)) {
                    assignableUsers = jiraClient.getAssignableUsers(projectKeys);
                    if (assignableUsers != null) {
                        response.setCreateMetaUsersJson(assignableUsers);
                    }

                    // Plain substring test on the unparsed JSON, so it fires if any field of any
                    // returned issue type uses that custom type.
                    if (createMetaJson.contains(TEMPO_ACCOUNTS_CUSTOM_FIELD_NAME)) {
                        String tempoAccountsJson = jiraClient.getTempoAccounts();
                        if (!Strings.isNullOrEmpty(tempoAccountsJson)) {
                            response.setTempoAccountsJson(tempoAccountsJson);
                        }
                    }

                    if (createMetaJson.contains(JIRA_USER_PICKER_CUSTOM_FIELD_NAME)) {
                        // Matches the picker type id, then text without braces, exactly one
                        // closing brace and more text without braces, up to
                        // "autoCompleteUrl":"...". This crosses the end of the field's schema
                        // object, e.g. {"custom":"<type>","customId":5},"autoCompleteUrl":"<url>",
                        // and captures <url>. Only the first match is used.
                        Pattern pattern =
                                Pattern.compile(JIRA_USER_PICKER_CUSTOM_FIELD_NAME + "[^{}]*}[^{}]*\"autoCompleteUrl\":\"([^\"]*)\"");
                        Matcher matcher = pattern.matcher(createMetaJson);
                        String pickerUsersJson = null;
                        if (matcher.find()) {
                            String url = matcher.group(1);
                            pickerUsersJson = jiraClient.getPickerUsers(url);
                        }
                        // When no URL was found or the lookup returned nothing, a users JSON is
                        // built from the assignable users instead.
                        if (!Strings.isNullOrEmpty(pickerUsersJson)) {
                            response.setCreateMetaPickerUsersJson(pickerUsersJson);
                        } else {
                            response.setCreateMetaPickerUsersJson(getPickerUsersFallback(assignableUsers));
                        }
                    }

                }
            }
            logger.info("Get JIRA create meta succeeded for {} ({}, {}/{}/{}).", takipiUsername, serviceId,
                    request.getProjectKeysList(), request.getIssuetypeNamesList(), request.getExpand());
        } catch (ParseException e) {
            logger.error("Parse JIRA create meta failed for {} ({}, {}/{}/{}).", takipiUsername, serviceId,
                    request.getProjectKeysList(), request.getIssuetypeNamesList(), request.getExpand(), e);
        } catch (Exception e) {
            logger.error("Get JIRA create meta failed for {} ({}, {}/{}/{}).", takipiUsername, serviceId, request.getProjectKeysList(),
                    request.getIssuetypeNamesList(), request.getExpand(), e);
        }
        return response.build();
    }

    public static PJiraClientCreateIssueResponse createIssue(String takipiUsername, String serviceId, PJiraClientCreateIssueRequest request,
                                                             int connectTimeout, int readTimeout) {
        return createIssue(takipiUsername, serviceId, request, connectTimeout, readTimeout, null);
    }

    /**
     * Returns success with the issue URL and id when the client returns an issue; otherwise either
     * retries without components or returns a failure carrying the error JSON. Exceptions,
     * including ones from the retry, become a generic failure response.
     */
    public static PJiraClientCreateIssueResponse createIssue(String takipiUsername, String serviceId, PJiraClientCreateIssueRequest request,
                                                             int connectTimeout, int readTimeout, Proxy proxy) {
        logger.info("Creating JIRA issue for {} ({}).", takipiUsername, serviceId);
        try {
            PJiraClientData jiraClientData = request.getJiraClientData();
            JiraClient jiraClient = createClient(jiraClientData, connectTimeout, readTimeout, proxy);

            String newIssueRequestJson = request.getNewIssueRequestJson();
            Pair<PJiraIssueUnobfuscated, String> createResult = jiraClient.createIssue(newIssueRequestJson);
            PJiraIssueUnobfuscated jiraIssue = createResult.getFirst();
            if (jiraIssue != null) {
                String issueUrl = jiraClient.getIssueUrl(jiraIssue.getKey());
                logger.info("JIRA issue creation succeeded for {} ({}).", takipiUsername, serviceId);
                return PJiraClientCreateIssueResponse.newBuilder().setSuccess(true).setIssueUrl(issueUrl).setIssueId(jiraIssue.getId())
                        .build();
            } else if (componentPattern.matcher(createResult.getSecond()).find()) {
                // Rejected components are moved into labels and the request is sent again
                Gson gson = GsonParser.getInstance();
                // Deserializes the original request into JiraRequest so the component names can be
                // read from the update section; the labels list is appended to in place.
                JiraRequest jiraRequest = gson.fromJson(newIssueRequestJson, JiraRequest.class);
                for (Map.Entry<JiraOperation, JiraComponent> component : jiraRequest.getUpdate().getComponents().entries()) {
                    jiraRequest.getFields().getLabels().add(component.getValue().getName());
                }

                // Clearing the whole update section means the retried request carries no
                // components, so the retry cannot fail on the component check for the same reason.
                jiraRequest.setUpdate(null);
                request = request.toBuilder().setNewIssueRequestJson(gson.toJson(jiraRequest)).build();
                // Recursive call with the rewritten request; it goes through the same success,
                // component and failure branches as the first attempt.
                return createIssue(takipiUsername, serviceId, request, connectTimeout, readTimeout, proxy);
            } else {
                logger.error("JIRA issue creation failed for {} ({}).", takipiUsername, serviceId);
                PJiraClientCreateIssueResponse.Builder result = PJiraClientCreateIssueResponse.newBuilder()
                        .setErrorMessage("Problem with server. Please try again later.").setSuccess(false);

                // The raw error body from Jira is passed back when it is not null or empty, next
                // to the fixed user-facing message.
                String errorJson = createResult.getSecond();
                if (!Strings.isNullOrEmpty(errorJson)) {
                    result.setErrorJson(errorJson);
                }

                return result.build();
            }

        } catch (Exception ex) {
            logger.error("JIRA issue creation failed for {} ({}).", takipiUsername, serviceId, ex);
            return PJiraClientCreateIssueResponse.newBuilder().setSuccess(false)
                    .setErrorMessage("Problem with server. Please try again later.").build();
        }
    }

    public static PJiraGetProjectsResponse getAllProjects(String takipiUsername, String serviceId, PJiraClientData jiraClientData,
                                                          int connectTimeout, int readTimeout) {
        return getAllProjects(takipiUsername, serviceId, jiraClientData, connectTimeout, readTimeout, null);
    }

    /**
     * Returns null on a parse or fetch failure, unlike getCreateMeta, which always returns a
     * response; callers must check for null.
     */
    public static PJiraGetProjectsResponse getAllProjects(String takipiUsername, String serviceId, PJiraClientData jiraClientData,
                                                          int connectTimeout, int readTimeout, Proxy proxy) {
        logger.info("Get all JIRA projects requested by {} ({}).", takipiUsername, serviceId);

        try {
            JiraClient jiraClient = createClient(jiraClientData, connectTimeout, readTimeout, proxy);
            String projects = jiraClient.getAllProjects();

            return PJiraGetProjectsResponse.newBuilder().setJiraProjectsJson(thinProjectsJson(projects).toJSONString()).build();
        } catch (ParseException ex) {
            logger.error("JIRA projects parse failed for {} ({}).", takipiUsername, serviceId, ex);
        } catch (Exception ex) {
            logger.error("JIRA projects fetch failed for {} ({}).", takipiUsername, serviceId, ex);
        }

        return null;
    }

    /**
     * Keeps only the top-level "projects" key of the create-meta response; any other top-level
     * keys are dropped.
     */
    private static JSONObject thinCreateMetaJson(String origCreateMetaJsonString) throws ParseException {

        JSONParser parser = new JSONParser();
        JSONObject origCreateMetaJson = (JSONObject) parser.parse(origCreateMetaJsonString);

        JSONArray projectsJsonArray = (JSONArray) origCreateMetaJson.get("projects");
        JSONArray thinProjectsJsonArray = thinProjectsJson(projectsJsonArray);

        JSONObject thinCreateMetaJson = new JSONObject();
        thinCreateMetaJson.put("projects", thinProjectsJsonArray);

        return thinCreateMetaJson;
    }

    /**
     * The project listing must parse to a JSON array; any other top-level value fails the cast
     * with a ClassCastException, which callers catch as a general failure.
     */
    private static JSONArray thinProjectsJson(String origProjectsJsonString) throws ParseException {
        JSONParser parser = new JSONParser();
        JSONArray origProjectsJsonArray = (JSONArray) parser.parse(origProjectsJsonString);

        return thinProjectsJson(origProjectsJsonArray);
    }

    /**
     * Each project keeps only id, name and key, plus its thinned issue types when it has any.
     */
    private static JSONArray thinProjectsJson(JSONArray origProjectsJsonArray) {
        JSONArray thinProjectsJsonArray = new JSONArray();

        for (Object obj : origProjectsJsonArray) {
            JSONObject origProjectJson = (JSONObject) obj;
            JSONObject thinProjectJson = new JSONObject();

            copyJsonField(origProjectJson, thinProjectJson, "id");
            copyJsonField(origProjectJson, thinProjectJson, "name");
            copyJsonField(origProjectJson, thinProjectJson, "key");

            thinIssueTypes(origProjectJson, thinProjectJson);

            thinProjectsJsonArray.add(thinProjectJson);
        }

        return thinProjectsJsonArray;
    }

    /**
     * A missing or empty "issuetypes" array leaves the key out of the thin project rather than
     * adding an empty array.
     */
    private static void thinIssueTypes(JSONObject origProjectJson, JSONObject thinProjectJson) {
        JSONArray origIssueTypesJsonArray = (JSONArray) origProjectJson.get("issuetypes");
        JSONArray thinIssueTypesJsonArray = new JSONArray();

        if (origIssueTypesJsonArray == null || origIssueTypesJsonArray.isEmpty()) {
            return;
        }

        for (Object obj : origIssueTypesJsonArray) {
            JSONObject origIssueTypeJson = (JSONObject) obj;
            JSONObject thinIssueTypeJson = new JSONObject();

            copyJsonField(origIssueTypeJson, thinIssueTypeJson, "id");
            copyJsonField(origIssueTypeJson, thinIssueTypeJson, "name");
            // Keeps the subtask flag so callers can tell subtask issue types apart without the
            // full data.
            copyJsonField(origIssueTypeJson, thinIssueTypeJson, "subtask");

            thinFields(origIssueTypeJson, thinIssueTypeJson);
            thinIssueTypesJsonArray.add(thinIssueTypeJson);
        }

        thinProjectJson.put("issuetypes", thinIssueTypesJsonArray);
    }

    /**
     * Keeps a field when "required" is true or absent and drops it when it is false. The "fields"
     * object is still added even if every field is dropped, e.g. an issue type whose only field
     * has required=false gets "fields":{}.
     */
    private static void thinFields(JSONObject origIssueTypeJson, JSONObject thinIssueTypeJson) {
        JSONObject origFieldsJson = (JSONObject) origIssueTypeJson.get("fields");
        JSONObject thinFieldsJson = new JSONObject();

        if (origFieldsJson == null || origFieldsJson.isEmpty()) {
            return;
        }

        for (Object obj : origFieldsJson.keySet()) {
            String fieldKey = (String) obj;

            JSONObject origFieldJson = (JSONObject) origFieldsJson.get(fieldKey);
            JSONObject thinFieldJson = new JSONObject();

            // Cast to Boolean assumes the parser gave a JSON boolean; json-simple maps JSON
            // true/false to Boolean.
            Boolean isRequired = (Boolean) origFieldJson.get("required");
            if (isRequired == null || isRequired) {
                copyJsonField(origFieldJson, thinFieldJson, "name");
                copyJsonField(origFieldJson, thinFieldJson, "required");
                copyJsonField(origFieldJson, thinFieldJson, "schema");
                copyJsonField(origFieldJson, thinFieldJson, "operations");

                thinAllowedValues(origFieldJson, thinFieldJson);
                thinFieldsJson.put(fieldKey, thinFieldJson);
            }
        }

        thinIssueTypeJson.put("fields", thinFieldsJson);
    }

    /**
     * Each allowed value keeps its id and a label: "name" when present, otherwise "value", so
     * option lists keyed by value and entities keyed by name end up with one label each.
     */
    private static void thinAllowedValues(JSONObject origFieldJson, JSONObject thinFieldJson) {
        JSONArray origAllowedValuesJsonArray = (JSONArray) origFieldJson.get("allowedValues");
        JSONArray thinAllowedValuesJsonArray = new JSONArray();

        if (origAllowedValuesJsonArray == null || origAllowedValuesJsonArray.isEmpty()) {
            return;
        }

        for (Object obj : origAllowedValuesJsonArray) {
            JSONObject origAllowedValueJson = (JSONObject) obj;
            JSONObject thinAllowedValueJson = new JSONObject();

            copyJsonField(origAllowedValueJson, thinAllowedValueJson, "id");

            if (origAllowedValueJson.get("name") != null) {
                copyJsonField(origAllowedValueJson, thinAllowedValueJson, "name");
            } else {
                copyJsonField(origAllowedValueJson, thinAllowedValueJson, "value");
            }

            thinAllowedValuesJsonArray.add(thinAllowedValueJson);
        }

        thinFieldJson.put("allowedValues", thinAllowedValuesJsonArray);
    }

    /**
     * Copies only non-null values, so a key that is absent or holds JSON null is left out of the
     * target rather than written as null.
     */
    private static void copyJsonField(JSONObject fromJson, JSONObject toJson, String fieldKey) {
        Object value = fromJson.get(fieldKey);
        if (value != null) {
            toJson.put(fieldKey, value);
        }
    }

    public static PJiraGetIssueResponse getIssue(String takipiUsername, String serviceId, PJiraGetIssueRequest request, int connectTimeout,
                                                 int readTimeout) {
        return getIssue(takipiUsername, serviceId, request, connectTimeout, readTimeout, null);
    }

    /**
     * Returns null in three cases: no usable id or key, the client returns no issue, or any
     * exception. Only a found issue gives a response, holding the raw issue JSON.
     */
    public static PJiraGetIssueResponse getIssue(String takipiUsername, String serviceId, PJiraGetIssueRequest request, int connectTimeout,
                                                 int readTimeout, Proxy proxy) {
        logger.info("Get JIRA issue requested by {} ({}).", takipiUsername, serviceId);

        try {
            PJiraClientData jiraClientData = request.getJiraClientData();
            JiraClient jiraClient = createClient(jiraClientData, connectTimeout, readTimeout, proxy);

            // Picks between the request's issue id and issue key through StringUtil.nonEmpty; the
            // result is checked below, so a request with neither set stops before any network
            // call.
            String issueIdOrKey = StringUtil.nonEmpty(request.getIssueId(), request.getIssueKey());
            if (Strings.isNullOrEmpty(issueIdOrKey)) {
                logger.error("Can't fetch JIRA issue without issue ID or key. {} ({}).", takipiUsername, serviceId);
                return null;
            }

            logger.info("Fetching JIRA issue {} for {} ({}).", issueIdOrKey, takipiUsername, serviceId);
            String issue = jiraClient.getIssue(issueIdOrKey);
            if (issue == null) {
                logger.warn("JIRA issue {} not found for {} ({}).", issueIdOrKey, takipiUsername, serviceId);
                return null;
            }

            return PJiraGetIssueResponse.newBuilder().setIssueJson(issue).build();
        } catch (Exception ex) {
            logger.error("JIRA issue fetch failed for {} ({}).", takipiUsername, serviceId, ex);
        }

        return null;
    }

    /**
     * Builds the picker users JSON by hand from the assignable users, with each string escaped by
     * JSONValue.escape. For two users it yields
     * {"users":[{"name":"a","key":"a","displayName":"A"},{"name":"b","key":"b","displayName":"B"}]},
     * and an empty list gives {"users":[]}.
     */
    private static String getPickerUsersFallback(PJiraUsersUnobfuscated users) {
        StringBuilder sb = new StringBuilder("{\"users\":[");
        boolean first = true;
        for (PJiraUserUnobfuscated user : users.getValuesList()) {
            // The flag puts a comma before every entry except the first, so the array never has a
            // leading or trailing comma.
            if (!first) {
                sb.append(",");
            } else {
                first = false;
            }
            sb.append("{").append("\"name\":\"").append(JSONValue.escape(user.getName())).append("\",").append("\"key\":\"").append(JSONValue.escape(user.getName())).append("\",")
                    .append("\"displayName\":\"").append(JSONValue.escape(user.getDisplayName())).append("\"").append("}");
        }

        sb.append("]}");
        return sb.toString();
    }


    /**
     * Joins the canonical host name from UrlUtil with "/browse/" and the key, e.g. key PRJ-12
     * gives <host>/browse/PRJ-12; the key is appended without encoding.
     */
    public static String getIssueUrl(String hostname, String issueKey) {
        return UrlUtil.getCanonicalHostname(hostname, false) + "/browse/" + issueKey;
    }
}
