// Stand-in for the Jira server that the service's daemon tasks reach through 009_common
// com.welbezo.common.util.integration.jira (JiraClient, Jira9Client, JiraClientUtil): the REST subset they call,
// under basic auth checked against the one user/password the stand-in is started with.
//   GET  /rest/api/2/serverInfo                                   title, version (from the data file or -version)
//   GET  /rest/api/2/project, /rest/api/2/project/{keyOrId}        projects of the data file
//   GET  /rest/api/2/issue/createmeta?projectKeys|projectIds|issuetypeNames|expand   (servers before version 9)
//   GET  /rest/api/2/issue/createmeta/{key}/issuetypes[/{typeId}]  create meta as version 9 serves it
//   POST /rest/api/2/issue                                        checks the fields against the create meta,
//                                                                  keeps the issue, assigns the key PROJ-n
//   GET  /rest/api/2/issue/{idOrKey}[?expand=names]                the kept issue
//   GET  /rest/api/2/user/assignable/multiProjectSearch           users of the data file, paged
//   GET  /rest/api/1.0/users/picker?query=                         users matching the query (user picker fields)
//   GET  /rest/tempo-accounts/1/account                            the data file's tempoAccounts, 404 without
// Projects, issue types, fields and users come from a JSON data file (-data; default the bundled jira-stand-in.json);
// ids are given in order: issue types 1.., projects 10000.., components 10100.., issues 10000...
package com.welbezo.stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraStandIn extends StandInServer {

	static final String API = "/rest/api/2";
	private static final String USER_PICKER = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
	private static final Pattern CREATEMETA_TYPES = Pattern.compile(API + "/issue/createmeta/([^/]+)/issuetypes(?:/([^/]+))?");

	private final String authorization;
	private final JsonObject data;
	private final String version;
	private final List<JsonObject> issues = new ArrayList<>();
	private final Map<String, Integer> issueCounters = new HashMap<>();

	/**
	 * port 0 picks a free port. Requests must carry basic auth for user/password. dataFile null takes the bundled
	 * jira-stand-in.json; version null takes the data file's.
	 */
	public JiraStandIn(int port, String user, String password, Path dataFile, String version) throws IOException {
		super(port, "jira-stand-in");
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		try (InputStream in = dataFile == null ? JiraStandIn.class.getResourceAsStream("/jira-stand-in.json") : Files.newInputStream(dataFile);
			 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			this.data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		this.version = version != null ? version : data.get("version").getAsString();
		giveIds();
		handle("/rest/", this::serve);
	}

	private void giveIds() {
		int i = 0;
		for (JsonElement type : data.getAsJsonArray("issuetypes")) {
			type.getAsJsonObject().addProperty("id", Integer.toString(++i));
		}
		int projectId = 10000;
		int componentId = 10100;
		for (JsonElement element : data.getAsJsonArray("projects")) {
			JsonObject project = element.getAsJsonObject();
			project.addProperty("id", Integer.toString(projectId++));
			JsonArray components = new JsonArray();
			for (JsonElement name : project.getAsJsonArray("components")) {
				JsonObject component = new JsonObject();
				component.addProperty("self", baseUrl() + API + "/component/" + componentId);
				component.addProperty("id", Integer.toString(componentId++));
				component.addProperty("name", name.getAsString());
				components.add(component);
			}
			project.add("components", components);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		System.out.println(method + " " + exchange.getRequestURI());
		// Every path, serverInfo included, needs this exact basic credential; Jira itself answers
		// serverInfo anonymously and also accepts session cookies and bearer personal access
		// tokens, none of which pass here.
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"jira-stand-in\"");
			respondJson(exchange, 401, errors("You are not authenticated. Authentication required to perform this operation.", null));
			return;
		}
		Map<String, String> query = query(exchange);
		Matcher createMetaTypes = CREATEMETA_TYPES.matcher(path);
		if (method.equals("POST") && path.equals(API + "/issue")) {
			createIssue(exchange);
		} else if (!method.equals("GET")) {
			// Any other method, such as PUT or DELETE on an issue, gets 405 with an empty body,
			// whereas Jira edits and deletes issues through these methods.
			respond(exchange, 405, "");
		} else if (path.equals(API + "/serverInfo")) {
			respondJson(exchange, 200, serverInfo());
		} else if (path.equals(API + "/project")) {
			JsonArray projects = new JsonArray();
			data.getAsJsonArray("projects").forEach(p -> projects.add(projectJson(p.getAsJsonObject(), false)));
			respondJson(exchange, 200, projects);
		} else if (path.startsWith(API + "/project/")) {
			JsonObject project = project(path.substring((API + "/project/").length()));
			respondJson(exchange, project == null ? 404 : 200, project == null ? noProject(path) : projectJson(project, true));
		} else if (path.equals(API + "/issue/createmeta") && major(version) < 9) {
			respondJson(exchange, 200, createMeta(query));
		} else if (createMetaTypes.matches()) {
			createMetaTypes(exchange, createMetaTypes.group(1), createMetaTypes.group(2));
		} else if (path.startsWith(API + "/issue/") && path.indexOf('/', (API + "/issue/").length()) < 0) {
			getIssue(exchange, path.substring((API + "/issue/").length()), query.getOrDefault("expand", ""));
		} else if (path.equals(API + "/user/assignable/multiProjectSearch")) {
			assignableUsers(exchange, query);
		} else if (path.equals("/rest/api/1.0/users/picker")) {
			pickerUsers(exchange, query.getOrDefault("query", ""));
		} else if (path.equals("/rest/tempo-accounts/1/account") && data.has("tempoAccounts")) {
			respondJson(exchange, 200, data.get("tempoAccounts"));
		} else {
			respondJson(exchange, 404, errors("No resource at " + path, null));
		}
	}

	private JsonObject serverInfo() {
		JsonObject info = new JsonObject();
		info.addProperty("baseUrl", baseUrl());
		info.addProperty("version", version);
		JsonArray numbers = new JsonArray();
		Arrays.stream(version.split("\\.")).forEach(n -> numbers.add(Integer.parseInt(n)));
		info.add("versionNumbers", numbers);
		info.addProperty("deploymentType", data.get("deploymentType").getAsString());
		info.addProperty("serverTime", OffsetDateTime.now().toString());
		info.addProperty("serverTitle", data.get("serverTitle").getAsString());
		return info;
	}

	// ---- create meta

	private JsonObject createMeta(Map<String, String> query) {
		List<String> keys = list(query.get("projectKeys"));
		List<String> ids = list(query.get("projectIds"));
		List<String> typeNames = list(query.get("issuetypeNames"));
		boolean expand = query.getOrDefault("expand", "").contains("projects.issuetypes.fields");
		JsonArray projects = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("projects")) {
			JsonObject project = element.getAsJsonObject();
			if ((!keys.isEmpty() || !ids.isEmpty()) && !keys.contains(string(project, "key")) && !ids.contains(string(project, "id"))) {
				continue;
			}
			JsonObject meta = projectJson(project, false);
			JsonArray types = new JsonArray();
			for (JsonObject type : types(project)) {
				if (!typeNames.isEmpty() && !typeNames.contains(string(type, "name"))) {
					continue;
				}
				JsonObject typeMeta = typeJson(type);
				if (expand) {
					JsonObject fields = new JsonObject();
					type.getAsJsonArray("fields").forEach(f -> fields.add(f.getAsString(), fieldJson(f.getAsString(), "key", project)));
					typeMeta.add("fields", fields);
				}
				types.add(typeMeta);
			}
			meta.add("issuetypes", types);
			projects.add(meta);
		}
		JsonObject result = new JsonObject();
		result.addProperty("expand", "projects");
		result.add("projects", projects);
		return result;
	}

	/** createmeta/{key}/issuetypes lists the project's types; createmeta/{key}/issuetypes/{id} the type's fields. */
	private void createMetaTypes(HttpExchange exchange, String projectKeyOrId, String typeId) throws IOException {
		JsonObject project = project(projectKeyOrId);
		if (project == null) {
			respondJson(exchange, 404, noProject(projectKeyOrId));
			return;
		}
		JsonArray values = new JsonArray();
		if (typeId == null) {
			types(project).forEach(t -> values.add(typeJson(t)));
		} else {
			JsonObject type = types(project).stream().filter(t -> typeId.equals(string(t, "id"))).findFirst().orElse(null);
			if (type == null) {
				respondJson(exchange, 404, errors("Issue type with id '" + typeId + "' is not in project " + projectKeyOrId, null));
				return;
			}
			type.getAsJsonArray("fields").forEach(f -> values.add(fieldJson(f.getAsString(), "fieldId", project)));
		}
		JsonObject page = new JsonObject();
		// All values come back in one page, and startAt and maxResults from the query are ignored,
		// whereas Jira 9 pages this list.
		page.addProperty("maxResults", values.size());
		page.addProperty("startAt", 0);
		page.addProperty("total", values.size());
		page.addProperty("isLast", true);
		page.add("values", values);
		respondJson(exchange, 200, page);
	}

	/** A field of the data file as create meta shows it; idName is "key" (createmeta) or "fieldId" (version 9). */
	private JsonObject fieldJson(String fieldId, String idName, JsonObject project) {
		JsonObject def = data.getAsJsonObject("fields").getAsJsonObject(fieldId);
		JsonObject field = new JsonObject();
		field.add("required", def.get("required"));
		field.add("schema", def.get("schema"));
		field.add("name", def.get("name"));
		field.addProperty(idName, fieldId);
		if (USER_PICKER.equals(string(def.getAsJsonObject("schema"), "custom"))) {
			field.addProperty("autoCompleteUrl", baseUrl() + "/rest/api/1.0/users/picker?fieldName=" + fieldId + "&showAvatar=false&query=");
		}
		// Always false here; Jira reports true for fields that have a configured default value.
		field.addProperty("hasDefaultValue", false);
		field.add("operations", def.get("operations"));
		if (fieldId.equals("components")) {
			field.add("allowedValues", project.get("components"));
		} else if (def.has("allowedValues")) {
			field.add("allowedValues", def.get("allowedValues"));
		}
		return field;
	}

	// ---- issues

	private void createIssue(HttpExchange exchange) throws IOException {
		JsonElement body = readJson(exchange);
		JsonObject fields = body != null && body.isJsonObject() && body.getAsJsonObject().has("fields")
				&& body.getAsJsonObject().get("fields").isJsonObject() ? body.getAsJsonObject().getAsJsonObject("fields") : null;
		if (fields == null) {
			respondJson(exchange, 400, errors("The request body must be a JSON object with \"fields\".", null));
			return;
		}
		JsonObject errors = new JsonObject();
		JsonObject project = fields.has("project") ? reference(data.getAsJsonArray("projects"), fields.get("project"), "key") : null;
		JsonObject type = project == null ? null : reference(typesArray(project), fields.get("issuetype"), "name");
		if (project == null) {
			errors.addProperty("project", "valid project is required");
		} else if (type == null) {
			errors.addProperty("issuetype", "valid issue type is required");
		} else {
			checkFields(fields, project, type, errors);
		}
		JsonArray components = components(fields, body.getAsJsonObject().get("update"), project, errors);
		if (errors.size() > 0) {
			System.out.println("issue refused: " + errors);
			respondJson(exchange, 400, errors(null, errors));
			return;
		}
		JsonObject issue;
		synchronized (issues) {
			String key = string(project, "key");
			int number = issueCounters.merge(key, 1, Integer::sum);
			issue = new JsonObject();
			issue.addProperty("id", Integer.toString(10000 + issues.size()));
			issue.addProperty("key", key + "-" + number);
			issue.addProperty("self", baseUrl() + API + "/issue/" + issue.get("id").getAsString());
			// The kept fields are the request's values as sent, with only project, issuetype,
			// components and created replaced or added; Jira returns full objects for fields such
			// as assignee and adds status, reporter and others, which a later GET here does not
			// show.
			JsonObject kept = fields.deepCopy();
			kept.add("project", projectJson(project, false));
			kept.add("issuetype", typeJson(type));
			kept.add("components", components);
			kept.addProperty("created", OffsetDateTime.now().toString());
			issue.add("fields", kept);
			issues.add(issue);
		}
		System.out.println("issue " + issue.get("key").getAsString() + " created");
		JsonObject reply = new JsonObject();
		reply.add("id", issue.get("id"));
		reply.add("key", issue.get("key"));
		reply.add("self", issue.get("self"));
		respondJson(exchange, 201, reply);
	}

	/** Required fields present, no field the type's create meta lacks, values among the allowed ones, users known. */
	private void checkFields(JsonObject fields, JsonObject project, JsonObject type, JsonObject errors) {
		List<String> typeFields = new ArrayList<>();
		type.getAsJsonArray("fields").forEach(f -> typeFields.add(f.getAsString()));
		for (String fieldId : typeFields) {
			JsonObject def = data.getAsJsonObject("fields").getAsJsonObject(fieldId);
			JsonElement value = fields.get(fieldId);
			if (def.get("required").getAsBoolean() && (value == null || value.isJsonNull()
					|| (value.isJsonPrimitive() && value.getAsString().trim().isEmpty()))) {
				errors.addProperty(fieldId, string(def, "name") + " is required.");
			} else if (value != null && def.has("allowedValues") && reference(def.getAsJsonArray("allowedValues"), value, "name") == null) {
				errors.addProperty(fieldId, "Specify a valid value for " + string(def, "name"));
			} else if (value != null && "user".equals(string(def.getAsJsonObject("schema"), "type"))
					&& reference(data.getAsJsonArray("users"), value, "name") == null) {
				errors.addProperty(fieldId, "User '" + (value.isJsonObject() ? string(value.getAsJsonObject(), "name") : value) + "' does not exist.");
			}
		}
		for (String fieldId : fields.keySet()) {
			if (!typeFields.contains(fieldId)) {
				errors.addProperty(fieldId, "Field '" + fieldId + "' cannot be set. It is not on the appropriate screen, or unknown.");
			}
		}
	}

	/** Components named in fields.components and in update.components ({"add"|"set": ...}), checked against the project. */
	private JsonArray components(JsonObject fields, JsonElement update, JsonObject project, JsonObject errors) {
		List<JsonElement> named = new ArrayList<>();
		if (fields.has("components") && fields.get("components").isJsonArray()) {
			fields.getAsJsonArray("components").forEach(named::add);
		}
		if (update != null && update.isJsonObject() && update.getAsJsonObject().get("components") instanceof JsonArray) {
			for (JsonElement operation : update.getAsJsonObject().getAsJsonArray("components")) {
				for (Map.Entry<String, JsonElement> entry : operation.getAsJsonObject().entrySet()) {
					if (entry.getValue().isJsonArray()) {
						entry.getValue().getAsJsonArray().forEach(named::add);
					} else {
						named.add(entry.getValue());
					}
				}
			}
		}
		JsonArray result = new JsonArray();
		for (JsonElement component : named) {
			JsonObject found = project == null ? null : reference(project.getAsJsonArray("components"), component, "name");
			if (found == null) {
				String name = component.isJsonObject() ? string(component.getAsJsonObject(), "name") : null;
				errors.addProperty("components", name != null ? "Component name '" + name + "' is not valid"
						: "Component with id '" + component + "' does not exist.");
			} else {
				result.add(found);
			}
		}
		return result;
	}

	private void getIssue(HttpExchange exchange, String idOrKey, String expand) throws IOException {
		JsonObject issue;
		synchronized (issues) {
			issue = issues.stream().filter(i -> idOrKey.equals(string(i, "id")) || idOrKey.equalsIgnoreCase(string(i, "key")))
					.findFirst().map(JsonObject::deepCopy).orElse(null);
		}
		if (issue == null) {
			respondJson(exchange, 404, errors("Issue Does Not Exist", new JsonObject()));
			return;
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("expand", "renderedFields,names,schema,operations,editmeta,changelog,versionedRepresentations");
		issue.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
		// Only expand=names is honoured; the other expansions the reply lists in "expand", such as
		// renderedFields or changelog, are ignored here, unlike Jira.
		if (Arrays.asList(expand.split(",")).contains("names")) {
			JsonObject names = new JsonObject();
			JsonObject defs = data.getAsJsonObject("fields");
			issue.getAsJsonObject("fields").keySet().stream().filter(defs::has)
					.forEach(f -> names.add(f, defs.getAsJsonObject(f).get("name")));
			reply.add("names", names);
		}
		respondJson(exchange, 200, reply);
	}

	// ---- users

	private void assignableUsers(HttpExchange exchange, Map<String, String> query) throws IOException {
		List<String> keys = list(query.get("projectKeys"));
		for (String key : keys) {
			if (project(key) == null) {
				respondJson(exchange, 404, noProject(key));
				return;
			}
		}
		int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
		int maxResults = Math.min(Integer.parseInt(query.getOrDefault("maxResults", "50")), 1000);
		JsonArray page = new JsonArray();
		int index = 0;
		for (JsonElement element : data.getAsJsonArray("users")) {
			JsonObject user = element.getAsJsonObject();
			// A user without "projects" may be assigned in every project.
			boolean assignable = !user.has("projects") || keys.stream().allMatch(k -> user.getAsJsonArray("projects").contains(new JsonPrimitive(k)));
			if (assignable && index++ >= startAt && page.size() < maxResults) {
				page.add(userJson(user));
			}
		}
		respondJson(exchange, 200, page);
	}

	private void pickerUsers(HttpExchange exchange, String query) throws IOException {
		String term = query.toLowerCase(Locale.ROOT);
		JsonArray users = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("users")) {
			JsonObject user = element.getAsJsonObject();
			boolean matches = !term.isEmpty() && (string(user, "name").toLowerCase(Locale.ROOT).contains(term)
					|| string(user, "displayName").toLowerCase(Locale.ROOT).contains(term)
					|| string(user, "emailAddress").toLowerCase(Locale.ROOT).contains(term));
			if (matches) {
				JsonObject picked = new JsonObject();
				picked.add("name", user.get("name"));
				picked.add("key", user.get("name"));
				picked.add("displayName", user.get("displayName"));
				users.add(picked);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("users", users);
		reply.addProperty("total", users.size());
		reply.addProperty("header", "Showing " + users.size() + " of " + users.size() + " matching users");
		respondJson(exchange, 200, reply);
	}

	private JsonObject userJson(JsonObject user) {
		JsonObject json = new JsonObject();
		json.addProperty("self", baseUrl() + API + "/user?username=" + string(user, "name"));
		json.add("key", user.get("name"));
		json.add("name", user.get("name"));
		json.add("emailAddress", user.get("emailAddress"));
		json.add("displayName", user.get("displayName"));
		// Always true here; Jira reports inactive users with false.
		json.addProperty("active", true);
		return json;
	}

	// ---- data lookups and JSON shapes

	private JsonObject project(String keyOrId) {
		for (JsonElement element : data.getAsJsonArray("projects")) {
			JsonObject project = element.getAsJsonObject();
			if (keyOrId.equals(string(project, "id")) || keyOrId.equalsIgnoreCase(string(project, "key"))) {
				return project;
			}
		}
		return null;
	}

	private JsonArray typesArray(JsonObject project) {
		JsonArray result = new JsonArray();
		types(project).forEach(result::add);
		return result;
	}

	private List<JsonObject> types(JsonObject project) {
		List<JsonObject> result = new ArrayList<>();
		for (JsonElement name : project.getAsJsonArray("issuetypes")) {
			for (JsonElement type : data.getAsJsonArray("issuetypes")) {
				if (name.getAsString().equals(string(type.getAsJsonObject(), "name"))) {
					result.add(type.getAsJsonObject());
				}
			}
		}
		return result;
	}

	/** The element of candidates a request value names: {"id": ..} or {nameMember: ..} (or {"value": ..}). */
	private static JsonObject reference(JsonArray candidates, JsonElement value, String nameMember) {
		if (value == null || !value.isJsonObject()) {
			return null;
		}
		JsonObject ref = value.getAsJsonObject();
		for (JsonElement element : candidates) {
			JsonObject candidate = element.getAsJsonObject();
			String id = string(candidate, "id");
			String name = string(candidate, nameMember);
			if ((id != null && id.equals(string(ref, "id"))) || (name != null
					&& (name.equalsIgnoreCase(string(ref, nameMember)) || name.equals(string(ref, "value"))))) {
				return candidate;
			}
		}
		return null;
	}

	private JsonObject projectJson(JsonObject project, boolean details) {
		JsonObject json = new JsonObject();
		json.addProperty("self", baseUrl() + API + "/project/" + string(project, "id"));
		json.add("id", project.get("id"));
		json.add("key", project.get("key"));
		json.add("name", project.get("name"));
		// Always "software" here, whatever the project; Jira gives each project its own type key,
		// such as business.
		json.addProperty("projectTypeKey", "software");
		if (details) {
			json.add("components", project.get("components"));
			JsonArray types = new JsonArray();
			types(project).forEach(t -> types.add(typeJson(t)));
			json.add("issueTypes", types);
		}
		return json;
	}

	private JsonObject typeJson(JsonObject type) {
		JsonObject json = new JsonObject();
		json.addProperty("self", baseUrl() + API + "/issuetype/" + string(type, "id"));
		json.add("id", type.get("id"));
		json.add("name", type.get("name"));
		json.add("subtask", type.get("subtask"));
		return json;
	}

	private static JsonObject noProject(String keyOrId) {
		return errors("No project could be found with key '" + keyOrId + "'.", null);
	}

	/** Jira's error shape: {"errorMessages":[..],"errors":{..}}. */
	private static JsonObject errors(String message, JsonObject fieldErrors) {
		JsonObject json = new JsonObject();
		JsonArray messages = new JsonArray();
		if (message != null) {
			messages.add(message);
		}
		json.add("errorMessages", messages);
		json.add("errors", fieldErrors != null ? fieldErrors : new JsonObject());
		return json;
	}

	private static List<String> list(String commaJoined) {
		return commaJoined == null || commaJoined.isEmpty() ? List.of() : Arrays.asList(commaJoined.split(","));
	}

	private static int major(String version) {
		return Integer.parseInt(version.split("\\.")[0]);
	}

	/**
	 * -port N (required; 0 picks a free port), -user NAME -password PASS (required: the one credential accepted),
	 * -data FILE (default: the bundled jira-stand-in.json), -version X.Y.Z (default: the data file's; 9 and above
	 * make the client read create meta per project and issue type). Runs until the process is stopped.
	 */
	public static void main(String[] args) throws IOException {
		Map<String, String> options = options(args);
		if (options == null || !options.containsKey("port") || !options.containsKey("user") || !options.containsKey("password")) {
			System.out.println("Usage: JiraStandIn -port N -user NAME -password PASS [-data FILE] [-version X.Y.Z]");
			System.exit(2);
		}
		Path data = options.containsKey("data") ? Paths.get(options.get("data")) : null;
		new JiraStandIn(Integer.parseInt(options.get("port")), options.get("user"), options.get("password"), data,
				options.get("version")).start();
	}
}
