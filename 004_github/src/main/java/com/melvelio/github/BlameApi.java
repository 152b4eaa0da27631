/*
 * Fetches per-line blame for one file at one ref by posting a GraphQL query to a GitHub-style
 * endpoint and mapping the reply into a Blame. create picks the API root, and the private
 * constructor builds the single HTTP client and Gson instance that every call reuses. blame fills
 * the query with JSON-quoted arguments, sends it with the stored Authorization header, checks the
 * GraphQL errors field and then walks the reply from data down to blame. Transport failures and
 * reported errors both surface as the unchecked ScmException.
 */
package com.melvelio.github;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvelio.github.model.Blame;
import com.melvelio.github.model.GraphQLQuery;
import com.melvelio.source.service.api.ScmException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlameApi {

    private static final String POST = "POST";
    /**
     * The endpoint is the API root with /graphql appended, so a root ending in /api becomes
     * /api/graphql.
     */
    private static final String BLAME_URL_TEMPLATE = "%s/graphql";
    /**
     * The four %s slots are filled in order with owner, repository, ref expression and path; the
     * template adds no quotes, so each value must already be a JSON string literal. The Commit
     * fragment means blame appears only when the expression resolves to a commit.
     */
    private static final String QUERY_TEMPLATE =
        "{\n"
            + "  repositoryOwner(login: %s) {\n"
            + "    repository(name: %s) {\n"
            + "      object(expression: %s) {\n"
            + "        ... on Commit {\n"
            + "          blame(path: %s) {\n"
            + "            ranges {\n"
            + "              startingLine\n"
            + "              endingLine\n"
            + "              age\n"
            + "              commit {\n"
            + "                oid\n"
            + "                commitUrl\n"
            + "                authoredDate\n"
            + "                message\n"
            + "                author {\n"
            + "                  avatarUrl\n"
            + "                  name\n"
            + "                }\n"
            + "              }\n"
            + "            }\n"
            + "          }\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "}\n";

    private Logger log = LoggerFactory.getLogger(BlameApi.class);

    private Gson gson;
    private final URL baseUrl;
    private final String authorization;
    private OkHttpClient client;

    /**
     * Instances come only from create, which adjusts the base URL first.
     */
    private BlameApi(URL baseUrl, String authorization) {
        this.baseUrl = baseUrl;
        this.authorization = authorization;
        this.client = new OkHttpClient().newBuilder().build();
        this.gson = new GsonBuilder().create();
    }

    /**
     * project must have the form owner/repo: "acme/tools" gives owner acme and repo tools, and any
     * further segments are ignored.
     */
    public Blame blame(String project, String ref, String path) {
        try {
            String[] parts = project.split("/");
            String owner = parts[0];
            String repo = parts[1];

            // stringLiteral quotes and escapes each value, so src/a.txt becomes "src/a.txt" and an
            // embedded quote or backslash is escaped rather than ending the literal.
            String queryTemplate =
                String.format(QUERY_TEMPLATE, stringLiteral(owner), stringLiteral(repo),
                    stringLiteral(ref), stringLiteral(path));

            GraphQLQuery query = new GraphQLQuery();
            query.setQuery(queryTemplate);

            MediaType mediaType = MediaType.parse("application/json");

            String jsonQuery = gson.toJson(query);

            log.debug("Blame API Request Query:");
            log.debug("-------------------");
            log.debug(jsonQuery);
            log.debug("-------------------");

            RequestBody body = RequestBody.create(mediaType, jsonQuery);

            Request request = requestBuilder().method(POST, body).build();

            // execute is synchronous and blocks the caller until the response arrives.
            Response response = client.newCall(request).execute();
            String json = response.body().string();

            log.debug("Blame API Response:");
            log.debug("-------------------");
            log.debug(json);
            log.debug("-------------------");

            JsonObject result = JsonParser.parseString(json).getAsJsonObject();
            // A non-null errors member fails the whole call, even if data was also returned.
            JsonElement errors = result.get("errors");

            // GraphQL errors are reported in the response body
            if (errors != null && !errors.isJsonNull()) {
                throw new ScmException("Failed fetching blame: " + errors.toString());
            }

            // null means some level of the expected path was absent, and this is treated as a file
            // with no blame.
            JsonObject blameJsonObject = getBlameFromQueryResult(result);
            if (blameJsonObject == null) {
                // No blame found in the result: return an empty set of ranges
                return gson.fromJson("{\"ranges\":[]}", Blame.class);
            }
            return gson.fromJson(blameJsonObject.toString(), Blame.class);
        } catch (IOException e) {
            // Only I/O failures are wrapped here; the ScmException thrown above is unchecked and
            // passes through unchanged.
            throw new ScmException("Unexpected error trying to fetch blame.", e);
        }
    }

    /**
     * null is rejected explicitly so a missing argument fails here rather than being serialised as
     * a JSON null.
     */
    private String stringLiteral(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return gson.toJson(value);
    }

    /**
     * Walks data, repositoryOwner, repository, object, blame in that order, returning null at the
     * first missing level.
     */
    private JsonObject getBlameFromQueryResult(JsonObject result) {
        // If something goes wrong while walking on the json object a null object is returned.
        JsonObject current = result.getAsJsonObject("data");
        if (current == null) {
            return null;
        }
        current = current.getAsJsonObject("repositoryOwner");
        if (current == null) {
            return null;
        }
        current = current.getAsJsonObject("repository");
        if (current == null) {
            return null;
        }
        current = current.getAsJsonObject("object");
        if (current == null) {
            return null;
        }
        return current.getAsJsonObject("blame");
    }

    private Request.Builder requestBuilder() {
        String url = String.format(BLAME_URL_TEMPLATE, baseUrl);
        log.debug("URL used for Blame API request: {}", url);
        // The header value is sent verbatim; the caller supplies the full scheme prefix, such as
        // Bearer or Basic.
        return new Request.Builder().url(url).addHeader("Authorization", authorization);
    }

    /**
     * authorization is the whole Authorization header value, a bearer token or basic credentials.
     */
    public static BlameApi create(URL baseUrl, String authorization) {
        // Hosts ending in github.com keep the URL as given. Any other host is rebuilt with the
        // same protocol, host and port but with path /api, which drops any original path; a port
        // of -1 is passed through and stays the protocol default.
        URL actualUrl;
        if (!baseUrl.getHost().endsWith("github.com")) {
            try {
                actualUrl = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), "/api");
            } catch (MalformedURLException e) {
                throw new ScmException("Unexpected error trying to convert repository URL to API URL", e);
            }
        } else {
            actualUrl = baseUrl;
        }

        return new BlameApi(actualUrl, authorization);
    }
}
