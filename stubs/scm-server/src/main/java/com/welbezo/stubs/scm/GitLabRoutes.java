/*
 * Routes the path segments from index at: users searches the authors by email or name, and
 * projects lists or looks up projects, with repository/branches, repository/tags and
 * repository/files/{path}/raw or blame below one project. A project's numeric id is its position
 * among the sorted owner and repository folders, so adding a folder can shift the ids after it.
 * Lists pass through paged; an unknown project or file gives a 404 body, and other paths give
 * null.
 */
package com.welbezo.stubs.scm;

import static com.welbezo.stubs.scm.ScmServer.obj;

import com.welbezo.stubs.scm.ScmServer.Call;
import com.welbezo.stubs.scm.ScmServer.Reply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GitLab API v4 calls under /api/v4: member projects, one project (by id or by
 * "group/project"), tags, branches, raw file, file blame and user search by email. A project is a
 * repository folder; its group is the owner folder. Lists are paged with page/per_page and the
 * X-Page, X-Per-Page, X-Total, X-Total-Pages headers.
 */
class GitLabRoutes {

    private final RepoStore store;

    GitLabRoutes(RepoStore store) {
        this.store = store;
    }

    Reply handle(Call c, int at) {
        List<String> s = c.segments().subList(at, c.segments().size());
        if (s.equals(List.of("users"))) {
            String search = c.query().getOrDefault("search", "");
            List<Object> users = new ArrayList<>();
            int id = 0;
            for (Map.Entry<String, String> e : store.authors().entrySet()) {
                id++;
                if (e.getKey().equalsIgnoreCase(search) || e.getValue().toLowerCase().contains(search.toLowerCase())) {
                    users.add(obj("id", id, "username", e.getKey().replaceFirst("@.*", ""), "name", e.getValue(),
                        "state", "active", "avatar_url", c.base() + "/uploads/-/system/user/avatar/" + id + "/avatar.png",
                        "web_url", c.base() + "/" + e.getKey().replaceFirst("@.*", "")));
                }
            }
            return paged(c, users);
        }
        if (s.isEmpty() || !s.get(0).equals("projects")) {
            return null;
        }
        List<String[]> projects = projects();
        if (s.size() == 1) {
            // Every repository is listed; query filters such as membership or search are ignored,
            // though GitLab applies them.
            return paged(c, projects.stream().map(p -> (Object) project(c, projects, p)).toList());
        }
        String[] p = find(projects, s.get(1));
        if (p == null) {
            return notFound("Project");
        }
        String owner = p[0];
        String repo = p[1];
        if (s.size() == 2) {
            return Reply.json(project(c, projects, p));
        }
        if (s.size() == 4 && s.get(2).equals("repository") && s.get(3).equals("branches")) {
            String def = store.defaultBranch(owner, repo);
            return paged(c, store.branches(owner, repo).entrySet().stream().map(e -> (Object) obj("name", e.getKey(),
                "default", e.getKey().equals(def), "commit", commit(store.commit(owner, repo, e.getValue())))).toList());
        }
        if (s.size() == 4 && s.get(2).equals("repository") && s.get(3).equals("tags")) {
            return paged(c, store.tags(owner, repo).entrySet().stream().map(e -> (Object) obj("name", e.getKey(),
                "target", e.getValue(), "commit", commit(store.commit(owner, repo, e.getValue())))).toList());
        }
        if (s.size() == 6 && s.get(2).equals("repository") && s.get(3).equals("files")) {
            String path = s.get(4);
            String id = store.resolve(owner, repo, c.query().getOrDefault("ref", store.defaultBranch(owner, repo)));
            String text = id == null ? null : store.text(owner, repo, id, path);
            if (text == null) {
                return notFound("File");
            }
            if (s.get(5).equals("raw")) {
                return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), Map.of());
            }
            if (s.get(5).equals("blame")) {
                return paged(c, store.blame(owner, repo, id, path).stream()
                    .map(h -> (Object) obj("commit", commit(h.commit()), "lines", h.lines())).toList());
            }
        }
        return null;
    }

    /** Every repository as {owner, repo}; a project's numeric id is its place in this list, from 1. */
    private List<String[]> projects() {
        List<String[]> result = new ArrayList<>();
        for (String owner : store.owners()) {
            for (String repo : store.repos(owner)) {
                result.add(new String[]{owner, repo});
            }
        }
        return result;
    }

    private static String[] find(List<String[]> projects, String idOrPath) {
        for (int i = 0; i < projects.size(); i++) {
            String[] p = projects.get(i);
            if (idOrPath.equals(String.valueOf(i + 1)) || idOrPath.equals(p[0] + "/" + p[1])) {
                return p;
            }
        }
        return null;
    }

    private Map<String, Object> project(Call c, List<String[]> projects, String[] p) {
        return obj("id", projects.indexOf(p) + 1, "name", p[1], "path", p[1], "path_with_namespace", p[0] + "/" + p[1],
            "default_branch", store.defaultBranch(p[0], p[1]), "web_url", c.base() + "/" + p[0] + "/" + p[1],
            "namespace", obj("name", p[0], "path", p[0], "full_path", p[0], "kind", "group"));
    }

    private static Map<String, Object> commit(RepoStore.Commit commit) {
        String date = commit.date().toString();
        return obj("id", commit.id(), "short_id", commit.id().substring(0, Math.min(8, commit.id().length())),
            "message", commit.message(), "title", commit.message().lines().findFirst().orElse(""),
            "author_name", commit.author(), "author_email", commit.email(), "authored_date", date,
            "committer_name", commit.author(), "committer_email", commit.email(), "committed_date", date,
            "parent_ids", commit.parent() == null ? List.of() : List.of(commit.parent()));
    }

    private static Reply paged(Call c, List<Object> items) {
        int perPage = Integer.parseInt(c.query().getOrDefault("per_page", "20"));
        int page = Integer.parseInt(c.query().getOrDefault("page", "1"));
        int pages = Math.max(1, (items.size() + perPage - 1) / perPage);
        List<Object> slice = items.subList(Math.min(items.size(), (page - 1) * perPage), Math.min(items.size(), page * perPage));
        Reply reply = Reply.json(slice);
        return new Reply(200, reply.type(), reply.body(), Map.of("X-Page", String.valueOf(page),
            "X-Per-Page", String.valueOf(perPage), "X-Total", String.valueOf(items.size()),
            "X-Total-Pages", String.valueOf(pages), "X-Next-Page", page < pages ? String.valueOf(page + 1) : ""));
    }

    private static Reply notFound(String what) {
        return Reply.json(404, obj("message", "404 " + what + " Not Found"));
    }
}
