package com.melvelio.source.service.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melvelio.source.service.api.dto.BlameDto;
import com.melvelio.source.service.api.dto.BranchDto;
import com.melvelio.source.service.api.dto.RepositoryDto;
import com.melvelio.source.service.api.dto.TagDto;
import com.melvelio.source.service.api.model.Authentication;
import com.melvelio.source.service.api.model.ScmConnection;
import com.welbezo.stubs.scm.ScmServer;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs each provider test runs as the service does (ScmFactory, provider, Scm), against the
 * stand-in server serving stubs/scm-server/sample; answers are checked against the sample's files.
 */
public abstract class ScmJobsTest {
    private static final Path SAMPLE = Path.of("../stubs/scm-server/sample");
    private static final Path WIDGETS = SAMPLE.resolve("acme/widgets/commits");
    private static final String FILE = "src/main/java/com/acme/Widget.java";

    protected ScmServer server;
    private Scm scm;
    private String repo;

    /** Registers the provider and returns its id. */
    protected abstract String register();

    /** The path of acme/widgets in a repository URL of this host. */
    protected abstract String repoPath();

    /** The commit URL the client builds for a commit of acme/widgets. */
    protected abstract String commitUrl(String commit);

    @BeforeEach
    void connect() throws Exception {
        server = new ScmServer(0, SAMPLE);
        connect(repoPath());
    }

    /** Connects scm and repo to the repository at this path of the running server. */
    private void connect(String path) throws Exception {
        String id = register();
        URL url = new URL("http://127.0.0.1:" + server.port() + path);
        ScmConnection connection = new ScmConnection();
        connection.setAuthentication(new Authentication("token"));
        connection.setProviderId(id);
        connection.setUrl(ScmFactory.apiUrlFromRepo(id, url));
        scm = ScmFactory.create(connection);
        repo = ScmFactory.repoFromUrl(id, url);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void listsRepositoriesWithDefaultBranches() {
        Map<String, String> repos = scm.listRepositories("acme").stream()
            .collect(Collectors.toMap(RepositoryDto::getName, RepositoryDto::getDefaultBranch));
        assertEquals(Map.of("widgets", "main", "gadgets", "trunk"), repos);
    }

    @Test
    void getsRepositoryDefaultBranch() {
        assertEquals("main", scm.getRepository(repo).getDefaultBranch());
    }

    @Test
    void listsBranches() {
        assertEquals(Set.of(new BranchDto("main"), new BranchDto("develop")), scm.listBranches(repo));
    }

    @Test
    void listsTags() {
        assertEquals(Set.of(new TagDto("v1.0"), new TagDto("v1.1")), scm.listTags(repo));
    }

    @Test
    void listsTagsAndBranchesPastTheServersFirstPage() throws Exception {
        Path folder = Files.createTempDirectory("scm");
        Path many = Files.createDirectories(folder.resolve("acme/many/commits/0a1b2c3d4e5f/tree")).getParent();
        Files.writeString(many.resolve("commit.properties"), "author=Ada Byron\nemail=ada@acme.test\ndate=2024-03-01T09:15:00Z\nmessage=Start\n");
        Files.writeString(folder.resolve("acme/many/repo.properties"), "defaultBranch=b0\n");
        for (String ref : List.of("heads/b", "tags/t")) {
            Path refs = Files.createDirectories(folder.resolve("acme/many/refs/" + ref).getParent());
            for (int i = 0; i < 30; i++) {
                Files.writeString(refs.resolve(ref.substring(ref.length() - 1) + i), "0a1b2c3d4e5f");
            }
        }
        server.close();
        server = new ScmServer(0, folder);
        connect(repoPath().replace("widgets", "many"));
        assertEquals(30, scm.listTags(repo).size());
        assertEquals(30, scm.listBranches(repo).size());
    }

    @Test
    void fetchesSource() throws Exception {
        assertEquals(Files.readString(WIDGETS.resolve("c47a9e0b31f6/tree/" + FILE)),
            scm.fetchSource(repo, "develop", FILE).getContent());
    }

    @Test
    void fetchesBlame() throws Exception {
        List<BlameDto> blame = scm.fetchBlame(repo, "main", FILE);
        assertEquals(Files.readAllLines(WIDGETS.resolve("8b2e47d15c90/tree/" + FILE)),
            blame.stream().flatMap(b -> b.getLines().stream()).toList());
        assertEquals(List.of("Add Widget", "Widget: count parts", "Add Widget", "Widget: count parts", "Add Widget"),
            blame.stream().map(b -> b.getCommit().getMessage()).toList());
        assertEquals(List.of(3, 2, 1, 1, 2), blame.stream().map(b -> b.getLines().size()).toList());
        assertEquals("Grace Hopper", blame.get(1).getCommit().getAuthor());
        assertEquals(commitUrl("8b2e47d15c90"), blame.get(1).getCommit().getCommitUrl());
    }

    @Test
    void missingFileRaisesScmException() {
        assertThrows(ScmException.class, () -> scm.fetchBlame(repo, "main", "src/main/java/com/acme/Gone.java"));
    }
}
