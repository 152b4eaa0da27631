/*
 * Builds a JSON string of issue-creation metadata from a Jira server by calling per-project REST
 * paths through JiraClient, and shapes the result as an object with a "projects" array. The public
 * method merges project keys and ids, then picks one of two paths. The expanded path handles
 * exactly one project and one issue type and adds that type's fields keyed by field id. The plain
 * path lists every project and attaches issue types to the requested ones. A failed top-level
 * request yields null, while a failed nested request only skips that item and logs it.
 */
package com.welbezo.common.util.integration.jira;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.integration.jira.model.GsonParser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jira9Client {

    private static final Logger logger = LoggerFactory.getLogger(Jira9Client.class);

    public static String getCreateMetaJiraVersion9(JiraClient jiraClient, List<String> projectKeys,
                                                   List<String> projectIds, List<String> issuetypeNames, boolean expand) {

        // Keys and ids go into one list, so later matching treats either kind alike. Both lists
        // must be non-null, because addAll throws NullPointerException on null.
        List<String> allProjects = Lists.newArrayList();
        allProjects.addAll(projectKeys);
        allProjects.addAll(projectIds);

        boolean hasSingleProject = allProjects != null && allProjects.size() == 1;
        boolean hasSingleIssue = issuetypeNames != null && issuetypeNames.size() == 1;

        // The total counts keys and ids together, so keys ["A"] with ids [] and types ["Bug"]
        // takes the expanded path. Keys ["A"] with ids ["10"] throws, because the merged list has
        // two entries.
        if (expand && hasSingleProject && hasSingleIssue) {
            return getCreateMetaSpecificIssue(jiraClient, allProjects.get(0), issuetypeNames.get(0));
        } else if (expand) {
            // Expansion is only supported for a single project with a single issue type.
            throw new UnsupportedOperationException("Query expanded meta with more than a single project or issue type is currently not supported");
        } else { // no expand
            // issuetypeNames plays no part in this path.
            return listProjectsAndIssues(jiraClient, allProjects);
        }

    }

    private static String listProjectsAndIssues(JiraClient jiraClient, List<String> projectKeys /*this is actually also ID*/) {
        // Get all projects
        String url = jiraClient.buildTargetUrl("/project");
        // The Pair holds the success flag first and the response body second. A failed listing
        // makes the whole call return null.
        Pair<Boolean, String> response = jiraClient.get(url);

        if (!response.getFirst()) {
            return null;
        }

        // Take the projects array and populate the issues
        String projectsJson = response.getSecond();
        // The body must be a JSON array, otherwise Gson's getAsJsonArray throws
        // IllegalStateException.
        JsonArray projectElements = JsonParser
                .parseString(projectsJson)
                .getAsJsonArray();

        // With no requested projects, no project gets issue types, but every project is still
        // returned.
        boolean hasZeroProjects = projectKeys == null || projectKeys.size() == 0;

        // For each project, call the URL to get the issues
        for (JsonElement projectElem : projectElements) {
            if (!(projectElem instanceof JsonObject)) {
                logger.warn("Unexpected type for jira project {}", projectElem.getClass());
                continue;
            }
            JsonObject project = (JsonObject) projectElem;
            String projectKey = getStringSafe(project, "key");
            String projectId = getStringSafe(project, "id");

            if (projectKey == null || projectId == null) {
                logger.warn("Found a Jira project without a key/id {}, skipping.", project.toString());
                continue;
            }

            // Only the requested projects are expanded.
            if (hasZeroProjects || !(projectKeys.contains(projectKey) || projectKeys.contains(projectId))) {
                // Another project. We won't expand this.
                continue;
            }

            // Makes one extra request for each matching project.
            JsonArray issuetypes = getCreateMetaProjectIssuetypes(jiraClient, projectKey);
            if (issuetypes == null) {
                logger.warn("Error getting issuetypes for project {}", projectKey);
                continue;
            }

            // Changes the element inside projectElements in place, so the added issue types show
            // up in the output array.
            project.add("issuetypes", issuetypes);
        }

        JsonObject output = new JsonObject();
        // Every listed project is returned, including ones that were not requested or were skipped
        // above.
        output.add("projects", projectElements);
        return output.toString();
    }

    private static JsonArray getCreateMetaProjectIssuetypes(JiraClient jiraClient, String projectKey) {
        String url = jiraClient.buildTargetUrl(String.format("/issue/createmeta/%s/issuetypes", projectKey));
        Pair<Boolean, String> response = jiraClient.get(url);
        if (!response.getFirst()) {
            return null;
        }

        // Load all the issue types for this project
        String issueTypesJson = response.getSecond();
        // Expects an object whose "values" member is the array of issue types.
        JsonObject issueTypes = (JsonObject) JsonParser
                .parseString(issueTypesJson);
        return issueTypes.get("values").getAsJsonArray();
    }

    /**
     * projectName is the single merged entry, so it may be either a project key or a project id.
     */
    private static String getCreateMetaSpecificIssue(JiraClient jiraClient, String projectName, String issueType) {
        // Get the project data
        String url = jiraClient.buildTargetUrl(String.format("/project/%s", projectName));
        Pair<Boolean, String> response = jiraClient.get(url);

        if (!response.getFirst()) {
            return null;
        }

        String projectJson = response.getSecond();
        JsonObject project = (JsonObject) JsonParser.parseString(projectJson);
        // This endpoint names the array "issueTypes". It is renamed below so that both paths
        // produce the same shape.
        JsonArray types = project.get("issueTypes").getAsJsonArray();

        for (JsonElement typeElem : types) {
            if (!(typeElem instanceof  JsonObject)) {
                logger.warn("Unexpected type for jira issue type {}", typeElem.getClass());
                continue;
            }
            JsonObject type = (JsonObject) typeElem;
            String typeName = getStringSafe(type, "name");
            String typeId = getStringSafe(type, "id");

            if (typeName == null || typeId == null) {
                logger.warn("Missing Id/Name for an issue {}.", type.toString());
                continue;
            }

            // The name must match exactly, including case. Every type with that name gets its
            // fields, and the other types are kept without fields.
            if (issueType.equals(typeName)) {
                // This is the one we want to expand the fields
                JsonObject fields = getCreateMetaProjectIssuetypesFields(jiraClient, projectName, typeId);
                // On failure the type stays in the output without a "fields" member.
                if (fields == null) {
                    logger.error("Error getting issue fileds");
                    continue;
                }
                type.add("fields", fields);
            }
        }

        project.remove("issueTypes");
        project.add("issuetypes", types);

        // Wrapping the single project in a "projects" array gives the same output shape as
        // listProjectsAndIssues.
        JsonObject result = new JsonObject();
        JsonArray finalProjects  = new JsonArray();
        finalProjects.add(project);
        result.add("projects", finalProjects);

        return result.toString();
    }

    private static JsonObject getCreateMetaProjectIssuetypesFields(JiraClient jiraClient, String projectName, String typeId) {
        String url = jiraClient.buildTargetUrl(String.format("/issue/createmeta/%s/issuetypes/%s", projectName, typeId));
        Pair<Boolean, String> response = jiraClient.get(url);
        if (!response.getFirst()) {
            return null;
        }

        // Load all the fields for this issue type
        String issueFieldsJson = response.getSecond();
        JsonObject fields = (JsonObject) JsonParser
                .parseString(issueFieldsJson);
        JsonArray values = fields.get("values").getAsJsonArray();

        // If two fields share an id, the later one replaces the earlier, because JsonObject.add
        // overwrites existing members.
        JsonObject result = new JsonObject();
        // Name of the field is field ID
        for (JsonElement fieldElem : values) {
            // The cast assumes each element of "values" is a JSON object.
            JsonObject field = (JsonObject) fieldElem;
            String fieldId = getStringSafe(field, "fieldId");
            if (fieldId == null) {
                logger.warn("Missing field id for a field {}", field.toString());
                continue;
            }

            result.add(fieldId, field);
        }

        return result;
    }

    /**
     * Sometimes the attribute might be missing, so calling getAsString directly would throw.
     * This returns null for a missing attribute instead.
     * @param obj the object
     * @param key The key
     * @return the value or null
     */
    private static String getStringSafe(JsonObject obj, String key) {
        JsonElement value= obj.get(key);
        if (value == null) {
            return null;
        }
        // A number such as 10000 comes back as the string "10000", since getAsString converts JSON
        // primitives.
        return value.getAsString();
    }


}
