/*
 * Routes the path segments from index at: a POST to graphql goes to the blame answer, users or
 * orgs/{owner}/repos lists repositories, and repos/{owner}/{repo} followed by nothing, branches,
 * tags or contents/{path} gives one JSON reply from RepoStore. Anything else, or an unknown
 * repository, ref or file, gives a 404 Not Found body.
 */
package com.welbezo.stubs.scm;

import static com.welbezo.stubs.scm.ScmServer.obj;

import com.google.gson.JsonParser;
import com.welbezo.stubs.scm.ScmServer.Call;
import com.welbezo.stubs.scm.ScmServer.Reply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for GitHub Enterprise: REST v3 under /api/v3 (user and organization repositories, one
 * repository, branches, tags, file contents) and the GraphQL blame query at /api/graphql. The owner is
 * the owner folder, the repository name the repository folder.
 */
class GitHubRoutes {

    /** A GraphQL argument given as a JSON string, e.g. login: "acme". */
    private static final String ARG = "\\(%s: (\"(?:[^\"\\\\]|\\\\.)*\")\\)";

    private final RepoStore store;

    GitHubRoutes(RepoStore store) {
        this.store = store;
    }

    Reply handle(Call c, int at) {
        List<String> s = c.segments().subList(at, c.segments().size());
        if (s.equals(List.of("graphql")) && c.method().equals("POST")) {
            return graphql(c);
        }
        if (s.size() == 3 && (s.get(0).equals("users") || s.get(0).equals("orgs")) && s.get(2).equals("repos")) {
            if (store.repos(s.get(1)).isEmpty()) {
                return notFound();
            }
            return Reply.json(store.repos(s.get(1)).stream().map(r -> repository(c, s.get(1), r)).toList());
        }
        if (s.size() < 3 || !s.get(0).equals("repos") || !store.exists(s.get(1), s.get(2))) {
            return notFound();
        }
        String owner = s.get(1);
        String repo = s.get(2);
        String what = s.size() > 3 ? s.get(3) : "";
        switch (what) {
            case "":
                return Reply.json(repository(c, owner, repo));
            case "branches":
                // Branches and tags come back whole, with no per_page or page handling and no Link
                // header, unlike GitHub, which pages these lists.
                return Reply.json(store.branches(owner, repo).entrySet().stream()
                    .map(e -> obj("name", e.getKey(), "commit", commit(c, owner, repo, e.getValue()))).toList());
            case "tags":
                return Reply.json(store.tags(owner, repo).entrySet().stream()
                    .map(e -> obj("name", e.getKey(), "commit", commit(c, owner, repo, e.getValue()),
                        "zipball_url", c.base() + "/api/v3/repos/" + owner + "/" + repo + "/zipball/" + e.getKey(),
                        "tarball_url", c.base() + "/api/v3/repos/" + owner + "/" + repo + "/tarball/" + e.getKey()))
                    .toList());
            case "contents":
                String path = c.rest(at + 4);
                String id = store.resolve(owner, repo, c.query().getOrDefault("ref", store.defaultBranch(owner, repo)));
                String text = id == null ? null : store.text(owner, repo, id, path);
                if (text == null) {
                    return notFound();
                }
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                return Reply.json(obj("type", "file", "encoding", "base64", "size", bytes.length,
                    "name", path.substring(path.lastIndexOf('/') + 1), "path", path,
                    "content", Base64.getMimeEncoder(60, "\n".getBytes()).encodeToString(bytes)));
            default:
                return notFound();
        }
    }

    /** Answers the blame query BlameApi sends: repositoryOwner/repository/object(expression)/blame(path). */
    private Reply graphql(Call c) {
        // Arguments are found only as literal strings, by pattern in the query text; GraphQL
        // variables are not read, though GitHub accepts them.
        String query = JsonParser.parseString(c.body()).getAsJsonObject().get("query").getAsString();
        String owner = arg(query, "repositoryOwner", "login");
        String repo = arg(query, "repository", "name");
        String expression = arg(query, "object", "expression");
        String path = arg(query, "blame", "path");
        if (!store.exists(owner, repo)) {
            return errors("Could not resolve to a Repository with the name '" + owner + "/" + repo + "'.");
        }
        String id = store.resolve(owner, repo, expression);
        List<RepoStore.Hunk> hunks = id == null ? null : store.blame(owner, repo, id, path);
        if (hunks == null) {
            return errors("Could not resolve file for path '" + path + "'.");
        }
        List<String> history = new ArrayList<>();
        for (String h = id; h != null; h = store.commit(owner, repo, h).parent()) {
            history.add(h);
        }
        List<Object> ranges = new ArrayList<>();
        for (RepoStore.Hunk h : hunks) {
            RepoStore.Commit commit = h.commit();
            ranges.add(obj("startingLine", h.start(), "endingLine", h.start() + h.lines().size() - 1,
                "age", Math.min(10, 1 + history.indexOf(commit.id())),
                "commit", obj("oid", commit.id(), "commitUrl", c.base() + "/" + owner + "/" + repo + "/commit/" + commit.id(),
                    "authoredDate", commit.date().toString(), "message", commit.message(),
                    "author", obj("avatarUrl", c.base() + "/avatars/u/" + commit.email(), "name", commit.author()))));
        }
        return Reply.json(obj("data", obj("repositoryOwner", obj("repository", obj("object",
            obj("blame", obj("ranges", ranges)))))));
    }

    private static String arg(String query, String field, String name) {
        Matcher m = Pattern.compile(Pattern.quote(field) + String.format(ARG, name)).matcher(query);
        return m.find() ? JsonParser.parseString(m.group(1)).getAsString() : null;
    }

    private Map<String, Object> repository(Call c, String owner, String repo) {
        String def = store.defaultBranch(owner, repo);
        return obj("name", repo, "full_name", owner + "/" + repo, "owner", obj("login", owner),
            "private", false, "html_url", c.base() + "/" + owner + "/" + repo,
            "default_branch", def, "master_branch", def);
    }

    private static Map<String, Object> commit(Call c, String owner, String repo, String sha) {
        return obj("sha", sha, "url", c.base() + "/api/v3/repos/" + owner + "/" + repo + "/commits/" + sha);
    }

    private static Reply notFound() {
        return Reply.json(404, obj("message", "Not Found"));
    }

    private static Reply errors(String message) {
        return Reply.json(obj("data", null, "errors", List.of(obj("type", "NOT_FOUND", "message", message))));
    }
}
