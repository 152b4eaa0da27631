package com.welbezo.stubs.scm;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Stand-in for the git storage behind Bitbucket Server, GitHub and GitLab: reads repositories from a
 * folder laid out as below and computes refs, file contents and blame from it.
 * <pre>
 * ROOT/OWNER/REPO/repo.properties            defaultBranch=NAME
 * ROOT/OWNER/REPO/refs/heads/BRANCH          text: commit id
 * ROOT/OWNER/REPO/refs/tags/TAG              text: commit id
 * ROOT/OWNER/REPO/commits/ID/commit.properties   parent, author, email, date (ISO instant), message
 * ROOT/OWNER/REPO/commits/ID/tree/...        every file as it is at that commit
 * </pre>
 */
public class RepoStore {

    public record Commit(String id, String parent, String author, String email, Instant date, String message) {}

    /** Lines start..start+lines.size()-1 (1-based) were last changed by commit. */
    public record Hunk(Commit commit, int start, List<String> lines) {}

    private final Path root;

    public RepoStore(Path root) {
        this.root = root;
    }

    public List<String> owners() {
        return dirs(root);
    }

    public List<String> repos(String owner) {
        return dirs(root.resolve(owner));
    }

    public boolean exists(String owner, String repo) {
        return owner != null && repo != null && Files.isDirectory(root.resolve(owner).resolve(repo).resolve("commits"));
    }

    public String defaultBranch(String owner, String repo) {
        return props(dir(owner, repo).resolve("repo.properties")).getProperty("defaultBranch");
    }

    public TreeMap<String, String> branches(String owner, String repo) {
        return refs(dir(owner, repo).resolve("refs/heads"));
    }

    public TreeMap<String, String> tags(String owner, String repo) {
        return refs(dir(owner, repo).resolve("refs/tags"));
    }

    /** A branch, a tag (either with or without its refs/heads/ or refs/tags/ prefix) or a commit id; null if none. */
    public String resolve(String owner, String repo, String ref) {
        String name = ref.replaceFirst("^refs/(heads|tags)/", "");
        String id = branches(owner, repo).get(name);
        if (id == null) {
            id = tags(owner, repo).get(name);
        }
        if (id == null && Files.isDirectory(dir(owner, repo).resolve("commits").resolve(name))) {
            id = name;
        }
        return id;
    }

    public Commit commit(String owner, String repo, String id) {
        Path file = dir(owner, repo).resolve("commits").resolve(id).resolve("commit.properties");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties p = props(file);
        return new Commit(id, p.getProperty("parent"), p.getProperty("author"), p.getProperty("email"),
            Instant.parse(p.getProperty("date")), p.getProperty("message"));
    }

    /** The file's text at the commit, or null when the commit has no such file. */
    public String text(String owner, String repo, String commitId, String path) {
        Path tree = dir(owner, repo).resolve("commits").resolve(commitId).resolve("tree");
        Path file = tree.resolve(path).normalize();
        if (!file.startsWith(tree) || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<String> lines(String text) {
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        if (lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /** Every author seen in the commits of all repositories, keyed by email. */
    public TreeMap<String, String> authors() {
        TreeMap<String, String> result = new TreeMap<>();
        for (String owner : owners()) {
            for (String repo : repos(owner)) {
                for (String id : dirs(dir(owner, repo).resolve("commits"))) {
                    Commit c = commit(owner, repo, id);
                    result.put(c.email(), c.author());
                }
            }
        }
        return result;
    }

    /**
     * Walks back through the parents; a line belongs to the newest commit whose parent lacks it
     * (line match by longest common subsequence of the two versions). Null if the file is missing.
     */
    public List<Hunk> blame(String owner, String repo, String commitId, String path) {
        String text = text(owner, repo, commitId, path);
        if (text == null) {
            return null;
        }
        List<String> lines = lines(text);
        Commit[] by = new Commit[lines.size()];
        int[] pos = new int[lines.size()];
        for (int i = 0; i < pos.length; i++) {
            pos[i] = i;
        }
        Commit cur = commit(owner, repo, commitId);
        List<String> curLines = lines;
        int pending = lines.size();
        while (pending > 0) {
            String parentText = cur.parent() == null ? null : text(owner, repo, cur.parent(), path);
            List<String> parentLines = parentText == null ? List.of() : lines(parentText);
            int[] match = match(curLines, parentLines);
            for (int i = 0; i < by.length; i++) {
                if (by[i] == null) {
                    pos[i] = match[pos[i]];
                    if (pos[i] < 0) {
                        by[i] = cur;
                        pending--;
                    }
                }
            }
            if (parentText == null) {
                break;
            }
            cur = commit(owner, repo, cur.parent());
            curLines = parentLines;
        }
        List<Hunk> hunks = new ArrayList<>();
        for (int i = 0; i < by.length; i++) {
            if (i > 0 && by[i].id().equals(by[i - 1].id())) {
                hunks.get(hunks.size() - 1).lines().add(lines.get(i));
            } else {
                hunks.add(new Hunk(by[i], i + 1, new ArrayList<>(List.of(lines.get(i)))));
            }
        }
        return hunks;
    }

    /** For each line of a, the index of the line of b it matches in a longest common subsequence, or -1. */
    private static int[] match(List<String> a, List<String> b) {
        int[][] l = new int[a.size() + 1][b.size() + 1];
        for (int i = a.size() - 1; i >= 0; i--) {
            for (int j = b.size() - 1; j >= 0; j--) {
                l[i][j] = a.get(i).equals(b.get(j)) ? l[i + 1][j + 1] + 1 : Math.max(l[i + 1][j], l[i][j + 1]);
            }
        }
        int[] result = new int[a.size()];
        Arrays.fill(result, -1);
        int i = 0;
        int j = 0;
        while (i < a.size() && j < b.size()) {
            if (a.get(i).equals(b.get(j))) {
                result[i++] = j++;
            } else if (l[i + 1][j] >= l[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        return result;
    }

    private Path dir(String owner, String repo) {
        return root.resolve(owner).resolve(repo);
    }

    private static TreeMap<String, String> refs(Path dir) {
        TreeMap<String, String> result = new TreeMap<>();
        if (!Files.isDirectory(dir)) {
            return result;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(f -> result.put(
                dir.relativize(f).toString().replace('\\', '/'), read(f).trim()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    private static List<String> dirs(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Properties props(Path file) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
