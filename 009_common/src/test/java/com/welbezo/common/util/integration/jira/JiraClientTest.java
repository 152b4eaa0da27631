/*
 * Runs JiraClient and JiraClientUtil against a local JiraStandIn server. Each test starts a fresh
 * server and stops it afterwards, so issue numbering restarts. One test creates an issue from raw
 * JSON and reads it back. The other sends a component update and checks that the issue is still
 * created with the component name moved to labels.
 */
package com.welbezo.common.util.integration.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbezo.common.messages.JiraProto.PJiraClientCreateIssueRequest;
import com.welbezo.common.messages.JiraProto.PJiraClientCreateIssueResponse;
import com.welbezo.common.messages.JiraProto.PJiraClientCredentials;
import com.welbezo.common.messages.JiraProto.PJiraClientData;
import com.welbezo.common.messages.UnobfuscableProto.PJiraIssueUnobfuscated;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.stubs.servers.JiraStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JiraClientTest {

    private JiraStandIn jira;

    @BeforeEach
    void start() throws Exception {
        // The tests take the address from baseUrl rather than a fixed port. The user and password
        // here must match those given to JiraClient.create and the request credentials.
        jira = new JiraStandIn(0, "jira", "secret", null, null);
        jira.start();
    }

    @AfterEach
    void stop() {
        jira.stop();
    }

    /**
     * Reads the issue with a separate client and parses the returned JSON text, so the asserts
     * check what the server stored.
     */
    private JsonObject fetch(String issueKey) {
        String issue = JiraClient.create(jira.baseUrl(), "jira", "secret", 5000, 5000, null).getIssue(issueKey);
        return JsonParser.parseString(issue).getAsJsonObject();
    }

    @Test
    void createIssueThenGetIssue() {
        JiraClient client = JiraClient.create(jira.baseUrl(), "jira", "secret", 5000, 5000, null);

        Pair<PJiraIssueUnobfuscated, String> created = client.createIssue(
                "{\"fields\":{\"project\":{\"key\":\"PROJ\"},\"issuetype\":{\"name\":\"Bug\"},\"summary\":\"NPE in Foo\"}}");

        // The first issue created on a fresh server is expected to be PROJ-1; fetching it back
        // must give the same id and summary.
        assertEquals("PROJ-1", created.getFirst().getKey());
        JsonObject issue = fetch("PROJ-1");
        assertEquals(created.getFirst().getId(), issue.get("id").getAsString());
        assertEquals("NPE in Foo", issue.getAsJsonObject("fields").get("summary").getAsString());
    }

    @Test
    void rejectedComponentIsResentAsLabel() {
        PJiraClientCreateIssueRequest request = PJiraClientCreateIssueRequest.newBuilder()
                .setJiraClientData(PJiraClientData.newBuilder().setHostname(jira.baseUrl())
                        .setCredentials(PJiraClientCredentials.newBuilder().setUsername("jira").setPassword("secret")))
                .setNewIssueRequestJson("{\"fields\":{\"project\":{\"key\":\"PROJ\"},\"issuetype\":{\"name\":\"Bug\"},"
                        + "\"summary\":\"s\"},\"update\":{\"components\":[{\"add\":{\"name\":\"Nope\"}}]}}")
                .build();

        PJiraClientCreateIssueResponse response = JiraClientUtil.createIssue("user", "S1", request, 5000, 5000);

        // Success and the browse URL built from the base URL show that the issue was created
        // despite the component.
        assertTrue(response.getSuccess());
        assertEquals(jira.baseUrl() + "/browse/PROJ-1", response.getIssueUrl());
        JsonObject fields = fetch("PROJ-1").getAsJsonObject("fields");
        // Labels hold exactly the component name and components is empty, so the name was moved,
        // not copied.
        assertEquals("[\"Nope\"]", fields.get("labels").toString());
        assertEquals(0, fields.getAsJsonArray("components").size());
    }
}
