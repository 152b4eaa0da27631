/*
 * Wraps calls to a Jira server's REST API over HttpURLConnection, using a Basic Authorization
 * header computed once in create. Each request method builds its URL with buildTargetUrl
 * (hostname, the API v2 path, the resource path and URL-encoded query pairs) and sends it through
 * get or post, which both funnel into getResponse. getResponse yields a Pair of a success flag and
 * a body: success needs a status below 300 and a non-empty body, error statuses carry the
 * error-stream text with false, and exceptions give (false, null). Most public methods turn a
 * false flag into null, and instances hold only final fields.
 */
package com.welbezo.common.util.integration.jira;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.welbezo.common.messages.UnobfuscableProto;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.integration.jira.model.GsonParser;
import com.welbezo.common.util.integration.jira.model.JiraServerInfo;
import com.welbezo.common.util.protobuf.ProtobufferUtil;
import com.welbezo.common.util.string.StringUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraClient {

    private static final Logger logger = LoggerFactory.getLogger(JiraClient.class);

    private static final String API_PATH = "/rest/api/2";

    private static final String TEMPO_ACCOUNTS_API_PATH = "/rest/tempo-accounts/1/account";

    /**
     * Page size for multiProjectSearch, and also the threshold for spotting the last page: a batch
     * smaller than this ends paging.
     */
    private static final int MULTI_PROJECT_MAX_SEARCH_RESULTS = 1000;

    /**
     * Caps paging, so getAssignableUsers gathers at most 5 × 1000 = 5000 users.
     */
    private static final int MAX_GET_ASSIGNABLE_USERS_REQUESTS = 5;

    private final String hostname;
    /**
     * Holds the complete header value, "Basic " plus the Base64 credentials, so it is never
     * rebuilt per request.
     */
    private final String auth;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * When null, connections open without an explicit proxy.
     */
    private final Proxy proxy;

    public static JiraClient create(String hostname, String username, String password, int connectTimeout, int readTimeout, Proxy proxy) {
        String auth = buildAuthProperty(username, password);
        return new JiraClient(hostname, auth, connectTimeout, readTimeout, proxy);
    }

    /**
     * getBytes uses the platform default charset, so non-ASCII credentials encode differently
     * across platforms; for example "u" and "p" give "u:p", which encodes to "Basic dTpw".
     */
    private static String buildAuthProperty(String username, String password) {
        String userPassword = username + ":" + password;
        byte[] userPasswordBytes = userPassword.getBytes();
        Base64 base64 = new Base64();
        byte[] encodedData = base64.encode(userPasswordBytes);
        return "Basic " + new String(encodedData);
    }


    private JiraClient(String hostname, String auth, int connectTimeout, int readTimeout, Proxy proxy) {
        this.hostname = hostname;
        this.auth = auth;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxy = proxy;
    }

    /**
     * Costs an extra serverInfo request on each call. It returns false when the info can't be
     * parsed, the deployment type is Cloud, or the major version won't parse, and true when the
     * major version is above 8: "9.4.1" gives 9 and true, while "8.20.0" gives false.
     */
    private boolean isJiraServerVersion9OrAbove() {
        String serverInfoJson = getServerInfo();

        Gson gson = GsonParser.getInstance();
        JiraServerInfo info = gson.fromJson(serverInfoJson, JiraServerInfo.class);
        if (info == null) {
            return false;
        }

        if ("Cloud".equalsIgnoreCase(info.getDeploymentType())) {
            return false;
        }

        // split takes a regex, so the dot is escaped to split on literal dots.
        String[] parts = info.getVersion().split("\\.");
        if (parts == null || parts.length < 1) {
            return false;
        }

        try {
            int version = Integer.parseInt(parts[0]);
            return version > 8;
        } catch (Exception e) {
            logger.error("Unable to parse Jira version {}", info.getVersion(), e);
            return false;
        }
    }

    /**
     * Signals failure only by throwing IllegalStateException when the server info request fails or
     * returns an empty body.
     */
    public void testConnection() {
        String serverInfoJson = getServerInfo();
        if (Strings.isNullOrEmpty(serverInfoJson)) {
            throw new IllegalStateException("Cannot retrieve server info");
        }
    }

    public String getServerInfo() {
        String url = buildTargetUrl("/serverInfo");
        Pair<Boolean, String> response = get(url);
        if (!response.getFirst()) {
            return null;
        }

        return response.getSecond();
    }

    /**
     * On servers reported as version 9 or above, the whole request goes to Jira9Client. Otherwise
     * null or empty lists are left out, each list is comma-joined and expand adds a fixed value;
     * for example projectKeys [A, B] with expand gives
     * ?projectKeys=A%2CB&expand=projects.issuetypes.fields.
     */
    public String getCreateMeta(List<String> projectKeys, List<String> projectIds, List<String> issuetypeNames, boolean expand) {
        if (isJiraServerVersion9OrAbove()) {
            return Jira9Client.getCreateMetaJiraVersion9(this, projectKeys, projectIds, issuetypeNames, expand);
        }

        List<String> params = Lists.newArrayList();
        if (!CollectionUtil.safeIsEmpty(projectKeys)) {
            params.add("projectKeys");
            params.add(StringUtil.join(",", projectKeys));
        }
        if (!CollectionUtil.safeIsEmpty(projectIds)) {
            params.add("projectIds");
            params.add(StringUtil.join(",", projectIds));
        }
        if (!CollectionUtil.safeIsEmpty(issuetypeNames)) {
            params.add("issuetypeNames");
            params.add(StringUtil.join(",", issuetypeNames));
        }
        if (expand) {
            params.add("expand");
            params.add("projects.issuetypes.fields");
        }

        String url = buildTargetUrl("/issue/createmeta", params.toArray(new String[params.size()]));
        Pair<Boolean, String> response = get(url);
        if (!response.getFirst()) {
            return null;
        }

        return response.getSecond();
    }

    /**
     * Always asks for renderedFields, names and editmeta. issueIdOrKey goes into the path as
     * given, without URL encoding.
     */
    public String getIssue(String issueIdOrKey) {
        List<String> params = Lists.newArrayList();
        params.add("expand");
        params.add("renderedFields,names,editmeta");

        String url = buildTargetUrl("/issue/" + issueIdOrKey, params.toArray(new String[params.size()]));
        Pair<Boolean, String> response = get(url);
        if (!response.getFirst()) {
            return null;
        }

        return response.getSecond();
    }

    /**
     * The given url must end where a search term belongs, since each term is appended unencoded.
     * The terms are tried in order, and the first successful body containing a "users" array wins;
     * if none qualifies, the result is null.
     */
    public String getPickerUsers(String url) {
        String[] allUsersSearchTerms = {"_", ".", "%"};
        for (String term : allUsersSearchTerms) {
            Pair<Boolean, String> response = get(url + term);
            if (response.getFirst()) {
                String pickerUsersJson = response.getSecond();
                if (!Strings.isNullOrEmpty(pickerUsersJson) && pickerUsersJson.contains("\"users\":[")) {
                    return pickerUsersJson;
                }
            }
        }
        return null;
    }

    /**
     * Pages through multiProjectSearch and gathers users until a request fails, a page is empty or
     * short, or the request cap is hit. A failure part way returns the users gathered so far, and
     * a failed first request returns an empty message rather than null.
     */
    public UnobfuscableProto.PJiraUsersUnobfuscated getAssignableUsers(Collection<String> projectKeys) {
        if (CollectionUtil.safeIsEmpty(projectKeys)) {
            return null;
        }

        String projectKeysStr = StringUtil.join(",", projectKeys);

        List<UnobfuscableProto.PJiraUserUnobfuscated> assignableUsers = Lists.newArrayList();
        int requestsMade;
        // requestsMade is declared outside the loop so its final value can be checked after the
        // loop.
        for (requestsMade = 0; requestsMade < MAX_GET_ASSIGNABLE_USERS_REQUESTS; requestsMade++) {
            // startAt equals the number of users already gathered: 0 for the first page, then 1000
            // after one full page.
            String startAtStr = Integer.toString(assignableUsers.size());
            String maxResultsStr = Integer.toString(MULTI_PROJECT_MAX_SEARCH_RESULTS);
            Pair<Boolean, String> response = get(buildTargetUrl(
                    "/user/assignable/multiProjectSearch", "projectKeys", projectKeysStr,
                    "startAt", startAtStr,
                    "maxResults", maxResultsStr));

            if (!response.getFirst()) {
                break;
            }

            String responseJson = response.getSecond();
            if (Strings.isNullOrEmpty(responseJson)) {
                break;
            }
            // The endpoint returns a bare JSON array, so it is wrapped into an object with a
            // "values" field to match the message layout.
            UnobfuscableProto.PJiraUsersUnobfuscated userBatch =
                    ProtobufferUtil.jsonToMessage(
                            "{\"values\":" + responseJson + "}",
                            UnobfuscableProto.PJiraUsersUnobfuscated.class, 
                            UnobfuscableProto.PJiraUsersUnobfuscated.newBuilder());
            
            if ((userBatch == null) || (userBatch.getValuesCount() == 0)) {
                break;        
            }
            assignableUsers.addAll(userBatch.getValuesList());
            // A page below 1000 entries means no more users remain, which saves one request.
            if (userBatch.getValuesCount() < MULTI_PROJECT_MAX_SEARCH_RESULTS) {
                break;
            }
        }

        // Reaches the cap only when all five pages came back full, so results may be cut at 5000.
        // A short fifth page breaks with requestsMade at 4 and logs no warning.
        if (requestsMade == MAX_GET_ASSIGNABLE_USERS_REQUESTS) {
            logger.warn("Max get assignable users requests reached ({}) for projects {}.", requestsMade, projectKeysStr);
        }

        return UnobfuscableProto.PJiraUsersUnobfuscated.newBuilder().addAllValues(assignableUsers).build();
    }

    public String getTempoAccounts() {
        Pair<Boolean, String> response = get(getTempoAcoountRequestUrl());
        if (!response.getFirst()) {
            return null;
        }

        return response.getSecond();
    }

    /**
     * Uses a different REST path and skips API_PATH and query building.
     */
    private String getTempoAcoountRequestUrl() {
        return hostname + TEMPO_ACCOUNTS_API_PATH;
    }

    /**
     * Returns (issue, null) on success and (null, error body) on failure; the error body is null
     * when the request threw.
     */
    public Pair<UnobfuscableProto.PJiraIssueUnobfuscated, String> createIssue(String requestJson) {
        Pair<Boolean, String> response = post(buildTargetUrl("/issue"), requestJson);
        if (!response.getFirst()) {
            return Pair.of(null, response.getSecond());
        }

        String responseJson = response.getSecond();
        if (Strings.isNullOrEmpty(responseJson)) {
            return Pair.nulls();
        }

        UnobfuscableProto.PJiraIssueUnobfuscated jiraIssue = ProtobufferUtil.jsonToMessage(
                responseJson, UnobfuscableProto.PJiraIssueUnobfuscated.class,
                UnobfuscableProto.PJiraIssueUnobfuscated.newBuilder());
        return Pair.of(jiraIssue, null);
    }

    public String getIssueUrl(String issueKey) {
        return JiraClientUtil.getIssueUrl(hostname, issueKey);
    }

    public String getAllProjects() {
        Pair<Boolean, String> response = get(buildTargetUrl("/project"));
        if (!response.getFirst()) {
            return null;
        }

        return response.getSecond();
    }

    /**
     * params must alternate key and value, so the count must be even. An odd trailing key makes
     * buildQueryParams read past the end of the array and throw.
     */
    String buildTargetUrl(String requestUrl, String... params) {
        StringBuilder sb = new StringBuilder();
        sb.append(hostname);
        sb.append(API_PATH);
        sb.append(requestUrl);

        return appendQueryParams(sb.toString(), params);
    }

    private String appendQueryParams(String url, String... params) {
        StringBuilder sb = new StringBuilder(url);

        if (params.length > 0) {
            String queryParams = buildQueryParams(params);
            if (! queryParams.isEmpty()) {
                // If requestUrl already carries a query string, the new pairs are joined with &
                // instead of starting a second ?.
                String separator = sb.indexOf("?") == -1 ? "?" : "&";
                sb.append(separator);
                sb.append(queryParams);
            }
        }

        return sb.toString();
    }

    /**
     * Encodes each key and value as UTF-8 form data, so spaces become +, and a pair that fails to
     * encode is skipped instead of aborting the URL.
     */
    private String buildQueryParams(String... params) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < params.length; i += 2) {
            String urlEncodedKey;
            String urlEncodedValue;
            try {
                urlEncodedKey = URLEncoder.encode(params[i], "UTF-8");
                urlEncodedValue = URLEncoder.encode(params[i + 1], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error("Unsupported query param encoding for {}={}.", params[i], params[i+1], e);
                continue;
            }

            // & goes only between pairs, so neither a leading nor a trailing separator appears.
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(urlEncodedKey);
            sb.append("=");
            sb.append(urlEncodedValue);
        }

        return sb.toString();
    }

    /**
     * Any exception from building the URL, opening the connection or reading the reply is logged
     * and turns into (false, null). The connection is disconnected in finally, once getResponse
     * has read the body.
     */
    Pair<Boolean, String> get(String targetUrl) {
        HttpURLConnection connection = null;

        logger.debug("Jira GET request: {}", targetUrl);

        try {
            URL url = new URL(targetUrl);
            connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
            connection.setRequestProperty("Authorization", auth);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("GET");

            return getResponse(targetUrl, connection);

        } catch (Exception ex) {
            logger.error("Jira client GET {} failed.", targetUrl, ex);
            return Pair.of(false, null);
        } finally {
            closeQuietly(connection);
        }
    }

    /**
     * An empty requestJson sends no body. A null requestJson throws on isEmpty, which the catch
     * turns into (false, null).
     */
    private Pair<Boolean, String> post(String targetUrl, String requestJson) {
        HttpURLConnection connection = null;

        logger.debug("Jira POST request: {}", targetUrl);

        try {
            URL url = new URL(targetUrl);
            connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
            connection.setRequestProperty("Authorization", auth);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Output must be enabled before getOutputStream, or getOutputStream throws.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            if (! requestJson.isEmpty()) {
                OutputStream out = connection.getOutputStream();
                out.write(requestJson.getBytes("UTF-8"));
                out.flush();
                out.close();
            }

            return getResponse(targetUrl, connection);

        } catch (Exception ex) {
            logger.error("Jira client POST {} failed.", targetUrl, ex);
            return Pair.of(false, null);
        } finally {
            closeQuietly(connection);
        }
    }

    /**
     * A status of 300 or above, or one that can't be read, takes the error branch. On the success
     * branch an empty body still counts as failure, so a 204 reply gives (false, ""). The error
     * branch returns the raw error text to the caller and logs a squashed copy cut to 2000
     * characters.
     */
    private Pair<Boolean, String> getResponse(String targetUrl, HttpURLConnection connection) {
        try {
            if (! isBadResponse(connection)) {
                String response = parseInputStream(connection.getInputStream());
                boolean success = ! Strings.isNullOrEmpty(response);
                return Pair.of(success, response);
            } else {
                String errorMessage = parseInputStream(connection.getErrorStream());
                if (Strings.isNullOrEmpty(errorMessage)) {
                    errorMessage = "No error message received";
                }
                // The status was already read in isBadResponse, and HttpURLConnection keeps it, so
                // this call sends no second request.
                int responseCode = connection.getResponseCode();
                String prettyErrorMessage = prettifyErrorMessage(errorMessage, responseCode, 2000);
                logger.error("Jira client returns with bad response. url={}, code={}, error={}.", targetUrl, responseCode, prettyErrorMessage);
                return Pair.of(false, errorMessage);
            }
        } catch (Exception ex) {
            logger.error("Error parsing response from {}.", targetUrl, ex);
            return Pair.of(false, null);
        }
    }

    /**
     * A 401 returns "N/A" so the body of an authentication failure stays out of the log. Any other
     * code gets its whitespace squashed and is ellipsized to maxMessageLength.
     */
    public static String prettifyErrorMessage(String errorMessage, int responseCode, int maxMessageLength) {
        if (responseCode == 401) {
            // Hide the error body on authentication failures
            return "N/A";
        }

        String squashedString = StringUtil.squashString(errorMessage);

        return StringUtil.ellipsize(squashedString, maxMessageLength);
    }

    /**
     * A null stream, as getErrorStream gives when there is no error body, yields null, and so does
     * any read failure, leaving callers to treat null as "no content".
     */
    private String parseInputStream(InputStream is) {
        if (is == null) {
            return null;
        }
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is, "UTF-8");
            return IOUtils.toString(isr);
        } catch (Exception ex) {
            return null;
        } finally {
            closeQuietly(isr);
        }
    }

    /**
     * Every code from 300 up counts as bad, including redirects that are not followed. An
     * exception while reading the status is treated as bad too.
     */
    private boolean isBadResponse(HttpURLConnection connection) {
        try {
            int responseCode = connection.getResponseCode();
            return (responseCode >= 300);
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Swallows failures so cleanup in finally never masks the result already computed.
     */
    private void closeQuietly(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ex) {
              // ignore
            }
        }
    }

    /**
     * Closing the reader also closes the wrapped stream, and any failure here is ignored for the
     * same reason.
     */
    private void closeQuietly(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }
}
