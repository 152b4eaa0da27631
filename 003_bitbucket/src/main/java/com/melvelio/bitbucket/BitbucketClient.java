/*
 * Lists repositories, tags and branches, and fetches a repository, its default branch, a file's
 * blame and a commit, all through a server's REST API under rest/api/1.0. Each public method
 * builds its URL from rootUrlBuilder and sends a GET carrying a bearer token from buildGetRequest.
 * The call runs synchronously on the shared OkHttpClient, and toResult parses the body with Gson
 * into a model class. Five of the seven methods call checkStatus before parsing, and
 * sourceWithBlame checks the status itself. Failures surface as ScmException, except for a 401 in
 * sourceWithBlame.
 */
package com.melvelio.bitbucket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melvelio.bitbucket.model.RepoKey;
import com.melvelio.bitbucket.model.commit.CommitResponse;
import com.melvelio.bitbucket.model.ref.BranchesResponse;
import com.melvelio.bitbucket.model.ref.RefResponse;
import com.melvelio.bitbucket.model.ref.TagsResponse;
import com.melvelio.bitbucket.model.repo.Repository;
import com.melvelio.bitbucket.model.repo.RepositoryResponse;
import com.melvelio.bitbucket.model.source.SourceResponse;
import com.melvelio.source.service.api.ScmException;
import com.melvelio.source.service.api.model.ScmConnection;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketClient {

    private static final Logger log = LoggerFactory.getLogger(BitbucketClient.class);

    /**
     * One HTTP client, built in the constructor with default settings, is reused by every call.
     */
    private OkHttpClient client;
    /**
     * Supplies the base URL and the token, both read again on every request.
     */
    private ScmConnection conn;

    private Gson gson = new GsonBuilder().create();

    public BitbucketClient(ScmConnection conn) {
        client = new OkHttpClient().newBuilder().build();
        this.conn = conn;
    }

    // List repositories

    public RepositoryResponse listRepositories(String projectKey) {
        // Catching Exception also catches the ScmException from checkStatus or toResult, so those
        // are wrapped again with this method's message prefix.
        try {
            // addPathSegments splits on '/', so a projectKey containing '/' adds extra path
            // segments. The key is also sent as a query parameter. With limit 1000 only the first
            // page is requested.
            HttpUrl httpUrl = rootUrlBuilder()
                    .addPathSegments("projects/" + projectKey + "/repos")
                    .addQueryParameter("limit", "1000")
                    .addQueryParameter("projectKey", projectKey)
                    .build();

            Request request = buildGetRequest(httpUrl);
            // Only the URL is logged; the token travels in a header and does not appear here.
            log.info("REST Call: " + request.url().toString());
            Response response = client.newCall(request).execute();

            // A non-2xx status is raised as an error before parsing.
            checkStatus(response);
            return toResult(response, RepositoryResponse.class);
        } catch (Exception e) {
            throw new ScmException("Unexpected error fetching repositories: " + e.getMessage(), e);
        }
    }

    /**
     * The body is parsed straight into a single Repository rather than a paged response wrapper.
     */
    public Repository fetchRepository(RepoKey repoKey) {
        try {
            HttpUrl httpUrl = rootUrlBuilder()
                    .addPathSegments("projects/" + repoKey.getProjectKey()
                            + "/repos/" + repoKey.getRepositorySlug())
                    .build();

            Request request = buildGetRequest(httpUrl);
            log.info("REST Call: " + request.url().toString());
            Response response = client.newCall(request).execute();

            checkStatus(response);
            return toResult(response, Repository.class);
        } catch (Exception e) {
            throw new ScmException("Unexpected error fetching repositories: " + e.getMessage(), e);
        }
    }

    // List tags

    public TagsResponse listTags(RepoKey repoKey) {
        try {
            String path = "projects/" + repoKey.getProjectKey()
                    + "/repos/" + repoKey.getRepositorySlug()
                    + "/tags";
            // Like listRepositories, one page of up to 1000.
            HttpUrl httpUrl = rootUrlBuilder().addPathSegments(path).addQueryParameter("limit", "1000").build();

            Request request = buildGetRequest(httpUrl);
            log.info("REST Call: " + request.url().toString());
            Response response = client.newCall(request).execute();

            checkStatus(response);
            return toResult(response, TagsResponse.class);
        } catch (Exception e) {
            throw new ScmException("Unexpected error in fetching tags: " + e.getMessage(), e);
        }
    }

    // List branches

    public BranchesResponse listBranches(RepoKey repoKey) {
        try {
            String path = "projects/" + repoKey.getProjectKey()
                    + "/repos/" + repoKey.getRepositorySlug()
                    + "/branches";
            // Like listRepositories, one page of up to 1000.
            HttpUrl httpUrl = rootUrlBuilder().addPathSegments(path).addQueryParameter("limit", "1000").build();

            Request request = buildGetRequest(httpUrl);
            log.info("REST Call: " + request.url().toString());
            Response response = client.newCall(request).execute();

            checkStatus(response);
            return toResult(response, BranchesResponse.class);
        } catch (Exception e) {
            throw new ScmException("Unexpected error in fetching branches: " + e.getMessage(), e);
        }
    }

    // Default branch

    public RefResponse defaultBranch(Repository repository) {
        // A null repository or project throws NullPointerException here, which the catch below
        // turns into ScmException.
        try {
            String projectKey = repository.getProject().getKey();
            String repositorySlug = repository.getSlug();

            // The project key and slug come from the Repository model, whereas the other methods
            // take them from a RepoKey.
            HttpUrl httpUrl = rootUrlBuilder().addPathSegments("projects/" + projectKey + "/repos/" + repositorySlug + "/branches/default")
                    .build();

            Request request = buildGetRequest(httpUrl);
            log.info("REST Call: " + request.url().toString());
            Response response = client.newCall(request).execute();

            return toResult(response, RefResponse.class);
        } catch (Exception e) {
            throw new ScmException("Unexpected error in fetching default branch: " + e.getMessage(), e);
        }
    }

    // View blame of file

    public SourceResponse sourceWithBlame(RepoKey repoKey, String path, String ref) {
        try {
            // Each '/' in path becomes a segment boundary, so "src/Main.java" gives
            // .../browse/src/Main.java. The ref is always prefixed with refs/heads/, so it is
            // treated as a branch name: "main" gives at=refs/heads/main.
            HttpUrl httpUrl = rootUrlBuilder()
                    .addPathSegments("projects/" + repoKey.getProjectKey()
                            + "/repos/" + repoKey.getRepositorySlug()
                            + "/browse/" + path)
                    .addQueryParameter("blame", "true")
                    .addQueryParameter("avatarSize", "32")
                    .addQueryParameter("limit", "1000000") // Avoids result pagination
                    .addQueryParameter("at", "refs/heads/" + ref)
                    .build();

            Request request = buildGetRequest(httpUrl);
            log.info("REST Call: " + request.url().toString());
            Response response = client.newCall(request).execute();

            // This method checks the status itself before parsing. A 401 raises
            // RuntimeException rather than ScmException. Both escape unwrapped, because only
            // IOException is caught below.
            if (!response.isSuccessful()) {
                if (response.code() == 401) { // Unauthorized
                    // The response is closed before throwing because its body is not read on this
                    // branch.
                    response.close();
                    throw new RuntimeException("Unauthorized:  Please check the token associated with '" + conn.getUrl() + "'.");
                } else {
                    // Reading the body here consumes it, so the error text is the server's reply.
                    throw new ScmException("Rest call unsuccessful: (" + response.code() + ") " + response.body().string());
                }
            }

            return toResult(response, SourceResponse.class);
        } catch (IOException e) {
            throw new ScmException("Unexpected error in fetching blame: " + e.getMessage(), e);
        }
    }

    // Commit details

    public CommitResponse commitDetails(RepoKey repoKey, String commitId) {
        try {
            // commitId becomes the last path segment. An empty id would yield the plain commits
            // path.
            HttpUrl httpUrl = rootUrlBuilder()
                    .addPathSegments("projects/" + repoKey.getProjectKey()
                            + "/repos/" + repoKey.getRepositorySlug()
                            + "/commits/" + commitId)
                    .build();

            Request request = buildGetRequest(httpUrl);
            log.info("REST Call: " + request.url().toString());
            Response response = client.newCall(request).execute();

            checkStatus(response);
            return toResult(response, CommitResponse.class);
        } catch (Exception e) {
            throw new ScmException("Unexpected error in fetching commit: " + e.getMessage(), e);
        }
    }

    // Helpers

    private HttpUrl.Builder rootUrlBuilder() {
        // Only the protocol, host and port of the connection URL are used, and any path in it is
        // dropped. Without an explicit port, the protocol's default port is used.
        return new HttpUrl.Builder()
                .scheme(conn.getUrl().getProtocol())
                .host(conn.getUrl().getHost())
                .port(conn.getUrl().getPort() != -1 ? conn.getUrl().getPort() : conn.getUrl().getDefaultPort())
                .addPathSegments("rest/api/1.0");
    }

    /**
     * Called before toResult because a response body can be read only once. On failure the body
     * goes into the message and is not left for parsing.
     */
    private void checkStatus(Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new ScmException("Rest call unsuccessful: (" + response.code() + ") " + response.body().string());
        }
    }

    /**
     * Passing a null body to method("GET", null) makes this a plain GET. The token is fetched from
     * the connection on each call, so it must be set before any request is made.
     */
    private Request buildGetRequest(HttpUrl url) {
        return new Request.Builder()
                    .url(url)
                    .method("GET", null)
                    .addHeader("Authorization", "Bearer " + conn.getAuthentication().getToken())
                    .build();
    }

    /**
     * Reads the whole body into memory as a string before parsing. Gson returns null for an empty
     * body, so callers can receive null rather than an exception.
     */
    private <T> T toResult(Response response, Class<T> clazz) {
        try {
            String json = response.body().string();
            return gson.fromJson(json, clazz);
        } catch (IOException e) {
            throw new ScmException("Unexpected error trying to list repositories: " + e.getMessage(), e);
        }
    }

}
