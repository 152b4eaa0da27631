/*
 * Parses a Jira create request with the shared Gson, moves each component name into labels, clears
 * the update section and checks the JSON written back.
 */
package com.welbezo.common.util.integration.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.welbezo.common.util.integration.jira.model.GsonParser;
import com.welbezo.common.util.integration.jira.model.JiraRequest;
import com.welbezo.common.util.integration.jira.model.update.JiraComponent;

import org.junit.jupiter.api.Test;

class JiraRequestTest {

    @Test
    void componentsMoveToLabelsKeepingOtherFields() {
        Gson gson = GsonParser.getInstance();
        JiraRequest request = gson.fromJson("{\"fields\":{\"summary\":\"S\",\"project\":{\"key\":\"P\"},\"labels\":[\"l\"]},"
                + "\"update\":{\"components\":[{\"add\":{\"name\":\"C\"}}]}}", JiraRequest.class);

        // getComponents returns a map, so its values are the components; here there is one, named
        // C.
        for (JiraComponent component : request.getUpdate().getComponents().values()) {
            request.getFields().getLabels().add(component.getName());
        }
        // The expected JSON has no update key, so a null update must be left out of the output.
        request.setUpdate(null);

        // Comparing parsed trees ignores key order and whitespace.
        assertEquals(JsonParser.parseString("{\"fields\":{\"summary\":\"S\",\"project\":{\"key\":\"P\"},\"labels\":[\"l\",\"C\"]}}"),
                JsonParser.parseString(gson.toJson(request)));
    }
}
