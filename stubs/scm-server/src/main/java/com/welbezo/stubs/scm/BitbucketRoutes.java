package com.welbezo.stubs.scm;

import static com.welbezo.stubs.scm.ScmServer.obj;

import com.welbezo.stubs.scm.ScmServer.Call;
import com.welbezo.stubs.scm.ScmServer.Reply;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Bitbucket Server REST 1.0 calls under /rest/api/1.0/projects/{key}/repos: the
 * repository list, one repository, branches, tags, the default branch, browse with blame and one
 * commit. The project key is the owner folder, the slug the repository folder. Lists are paged with
 * start and limit, 25 to a page by default.
 */
class BitbucketRoutes {

    private final RepoStore store;

    BitbucketRoutes(RepoStore store) {
        this.store = store;
    }

    Reply handle(Call c, int at) {
        List<String> s = c.segments().subList(at, c.segments().size());
        if (s.size() < 3 || !s.get(0).equals("projects") || !s.get(2).equals("repos")) {
            return null;
        }
        String key = s.get(1);
        if (s.size() == 3) {
            if (store.repos(key).isEmpty()) {
                return error("Project " + key + " does not exist.");
            }
            return Reply.json(page(c, store.repos(key).stream().map(r -> repository(key, r)).toList()));
        }
        String slug = s.get(3);
        if (!store.exists(key, slug)) {
            return error("Repository " + key + "/" + slug + " does not exist.");
        }
        String what = s.size() > 4 ? s.get(4) : "";
        String def = store.defaultBranch(key, slug);
        switch (what) {
            case "":
                return Reply.json(repository(key, slug));
            case "branches":
                if (s.size() == 6 && s.get(5).equals("default")) {
                    return Reply.json(ref("heads", def, store.branches(key, slug).get(def), true));
                }
                return Reply.json(page(c, store.branches(key, slug).entrySet().stream()
                    .map(e -> ref("heads", e.getKey(), e.getValue(), e.getKey().equals(def))).toList()));
            case "tags":
                return Reply.json(page(c, store.tags(key, slug).entrySet().stream()
                    .map(e -> ref("tags", e.getKey(), e.getValue(), false)).toList()));
            case "browse":
                return browse(c, key, slug, c.rest(at + 5), c.query().getOrDefault("at", "refs/heads/" + def));
            case "commits":
                RepoStore.Commit commit = s.size() == 6 ? store.commit(key, slug, s.get(5)) : null;
                if (commit == null) {
                    return error("Commit does not exist in repository " + slug + ".");
                }
                return Reply.json(obj("id", commit.id(), "displayId", commit.id().substring(0, Math.min(11, commit.id().length())),
                    "message", commit.message(), "author", user(c, commit, 48),
                    "authorTimestamp", commit.date().toEpochMilli()));
            default:
                return null;
        }
    }

    private Reply browse(Call c, String key, String slug, String path, String at) {
        String id = store.resolve(key, slug, at);
        String text = id == null ? null : store.text(key, slug, id, path);
        if (text == null) {
            return error("The path \"" + path + "\" does not exist at revision \"" + at + "\"");
        }
        List<Object> lines = RepoStore.lines(text).stream().map(t -> (Object) obj("text", t)).toList();
        Map<String, Object> answer = page(lines);
        answer.remove("values");
        answer.put("lines", lines);
        if ("true".equals(c.query().get("blame"))) {
            int size = Integer.parseInt(c.query().getOrDefault("avatarSize", "48"));
            List<Object> blame = new ArrayList<>();
            for (RepoStore.Hunk h : store.blame(key, slug, id, path)) {
                RepoStore.Commit commit = h.commit();
                blame.add(obj("author", user(c, commit, size), "authorTimestamp", commit.date().toEpochMilli(),
                    "committer", user(c, commit, size), "committerTimestamp", commit.date().toEpochMilli(),
                    "commitHash", commit.id(), "displayCommitHash", commit.id(),
                    "commitId", commit.id(), "commitDisplayId", commit.id(),
                    "fileName", path, "lineNumber", h.start(), "spannedLines", h.lines().size()));
            }
            answer.put("blame", blame);
        }
        return Reply.json(answer);
    }

    private static Map<String, Object> repository(String key, String slug) {
        return obj("slug", slug, "name", slug, "scmId", "git", "state", "AVAILABLE",
            "project", obj("key", key, "name", key));
    }

    private static Map<String, Object> ref(String kind, String name, String commit, boolean isDefault) {
        return obj("id", "refs/" + kind + "/" + name, "displayId", name, "type", kind.equals("heads") ? "BRANCH" : "TAG",
            "latestCommit", commit, "latestChangeset", commit, "isDefault", isDefault);
    }

    private static Map<String, Object> user(Call c, RepoStore.Commit commit, int avatarSize) {
        return obj("name", commit.author(), "emailAddress", commit.email(), "displayName", commit.author(),
            "avatarUrl", c.base() + "/users/" + commit.email() + "/avatar.png?s=" + avatarSize);
    }

    private static Map<String, Object> page(List<?> values) {
        return obj("size", values.size(), "limit", values.size(), "start", 0, "isLastPage", true, "values", values);
    }

    /** The page of a list that the query's start and limit ask for. */
    private static Map<String, Object> page(Call c, List<?> values) {
        int start = Math.min(values.size(), Integer.parseInt(c.query().getOrDefault("start", "0")));
        int end = Math.min(values.size(), start + Integer.parseInt(c.query().getOrDefault("limit", "25")));
        Map<String, Object> page = page(values.subList(start, end));
        page.put("start", start);
        page.put("isLastPage", end == values.size());
        return page;
    }

    private static Reply error(String message) {
        return Reply.json(404, obj("errors", List.of(obj("context", null, "message", message))));
    }
}
