/*
 * Finds the source of a class in remote source-control repositories and returns it as blame data.
 * The file name comes from the class file's SourceFile attribute, read with ASM, and the package
 * directory comes from the slash-separated class name. Candidate repositories are first narrowed
 * and ordered by agent and deployment matching. A client is built for each repository in turn, and
 * blame is fetched for a series of candidate paths until one returns data. The first repository
 * that yields the file wins, and null means none did.
 */
package com.welbezo.bugtale.service.providers.scm;

import com.google.common.base.Strings;
import com.melvelio.bitbucket.BitbucketProvider;
import com.melvelio.github.GitHubProvider;
import com.melvelio.gitlab.GitLabProvider;
import com.melvelio.source.service.api.Scm;
import com.melvelio.source.service.api.ScmException;
import com.melvelio.source.service.api.ScmFactory;
import com.melvelio.source.service.api.dto.BlameDto;
import com.melvelio.source.service.api.model.Authentication;
import com.melvelio.source.service.api.model.ScmConnection;
import com.welbezo.bugtale.service.providers.ClassBytesProvider;
import com.welbezo.bugtale.service.providers.SourceCodeProvider;
import com.welbezo.common.messages.ScmProto;
import com.welbezo.common.util.DotnetUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScmSourceCodeProvider {
    protected static final Logger logger = LoggerFactory.getLogger(ScmSourceCodeProvider.class);

    /**
     * Repositories whose name starts with this prefix are left out of the fallback list built in
     * getScmRepositories.
     */
    public static final String AGENT = "AGENT-";

    /**
     * Compared with each repository's agent and deployment names; the no-argument constructor
     * leaves both null, and then equals never matches, so no repository counts as an agent match.
     */
    private final String agentName;
    private final String deploymentName;

    private static final String PATH_SEPARATOR = "/";
    private static final String[] JAVA_SEARCH_DIRS = {"src/main/java", "src", "src/java", "src/main/test", "src/main"};
    private static final String[] DOT_NET_SEARCH_DIRS = {"src", "test"};

    public ScmSourceCodeProvider() {
        this(null, null);
    }

    /**
     * Registers the GitHub, GitLab and Bitbucket providers with the static ScmFactory on each
     * construction, so getScm can create clients for those repository types.
     */
    public ScmSourceCodeProvider(String agentName, String deploymentName) {
        ScmFactory.addProvider(new GitHubProvider());
        ScmFactory.addProvider(new GitLabProvider());
        ScmFactory.addProvider(new BitbucketProvider());
        this.agentName = agentName;
        this.deploymentName = deploymentName;
    }

    /**
     * A repository whose URL cannot be turned into a client is skipped; null is returned when no
     * repository has the file.
     */
    public SourceCodeProvider.SourceFile getSourceCode(String className, ClassBytesProvider.ClassBytes classBytes, List<ScmProto.PScmRepository> scmRepositories) {
        String filename = extractSourceFileName(className, classBytes.getBytes());
        for (ScmProto.PScmRepository scmRepository : getScmRepositories(scmRepositories)) {
            logger.info("loading source for {} from {}", filename, scmRepository.getType());
            Scm scm = getScm(scmRepository.getType(), scmRepository.getUrl(), scmRepository.getCredentials());
            if (scm == null) {
                continue;
            }

            // For example, com/acme/Foo$Bar with SourceFile Foo.java gives com/acme/Foo.java, so a
            // nested class resolves to its outer source file.
            String sourcePath = getSourcePath(className, filename);
            List<BlameDto> source = getContentsByPath(scm, sourcePath, scmRepository);
            if (source != null) {
                return new SourceCodeProvider.SourceFile(source, sourcePath);
            }
        }
        return null;
    }

    /**
     * Stops at the first non-null blame result. A failed fetch is only remembered and logged at
     * info level, and the last remembered error is logged at error level only if no path
     * succeeded. A malformed repository URL yields null before any path is tried.
     */
    private List<BlameDto> getContentsByPath(Scm scm, String filePath, ScmProto.PScmRepository scmRepository) {
        String repo;
        try {
            repo = ScmFactory.repoFromUrl(scmRepository.getType(), new URL(scmRepository.getUrl()));
        } catch (MalformedURLException mue) {
            return null;
        }

        List<BlameDto> sourceDto = null;

        List<String> paths = getSourcePaths(filePath, scmRepository.getSourcesRoot());
        ScmException exception = null;
        for (String path : paths) {
            try {
                sourceDto = scm.fetchBlame(repo, scmRepository.getRef(), path);
            } catch (ScmException e) {
                exception = e;
                logger.info("File not found in {}", path);
            }
            if (sourceDto != null) {
                exception = null;
                break;
            }
        }

        if (exception != null) {
            logger.error("Could not find file in repository: {}", exception.getMessage(), exception);
        }
        return sourceDto;
    }


    /**
     * Each search dir is prefixed by the repository's sources root when one is set and followed by
     * the file path. For example, root backend and com/acme/Foo.java give
     * backend/src/main/java/com/acme/Foo.java, then backend/src/com/acme/Foo.java, and so on. Java
     * files get five such entries and .NET files get two, before the final root-only entry.
     */
    private List<String> getSourcePaths(String filePath, String override) {
        List<String> sourceDirectories = new ArrayList<>();
        boolean isDotnet = DotnetUtil.isDotnetSourceFile(filePath);
        String[] searchDirs = isDotnet?DOT_NET_SEARCH_DIRS:JAVA_SEARCH_DIRS;
        for (String searchDir : searchDirs) {
            String fullPath = "";
            if (!Strings.isNullOrEmpty(override)) {
                fullPath += override + PATH_SEPARATOR;
            }
            fullPath += searchDir + PATH_SEPARATOR + filePath;
            sourceDirectories.add(fullPath);
        }

        // try one more time with only the override value
        sourceDirectories.add(override);


        return sourceDirectories;
    }

    /**
     * Takes the package directory from the class name and the file name from the source file name.
     */
    private String getSourcePath(String className, String filename) {
        // With no slash, lastIndexOf gives -1, the prefix is empty, and only the file name is
        // returned.
        int lastSeparator = className.lastIndexOf(PATH_SEPARATOR);
        return className.substring(0, lastSeparator + 1) + filename;
    }

    /**
     * The repository URL is converted to the provider's API URL. A malformed URL is logged and
     * gives null, which the caller treats as a skip.
     */
    private Scm getScm(String type, String url, String token) {
        Authentication authentication = new Authentication(token);
        URL apiUrl;
        try {
            apiUrl = ScmFactory.apiUrlFromRepo(type, new URL(url));
        } catch (MalformedURLException mue) {
            logger.error("Unable to load repository SCM {}, {}", type, url);
            return null;
        }
        ScmConnection scmConnection = new ScmConnection();
        scmConnection.setAuthentication(authentication);
        scmConnection.setProviderId(type);
        scmConnection.setUrl(apiUrl);
        return ScmFactory.create(scmConnection);
    }

    /**
     * SKIP_CODE avoids parsing method bodies because only the SourceFile attribute is needed. The
     * result is null when the class has no such attribute or when parsing throws.
     */
    private String extractSourceFileName(String className, byte[] classBytes) {
        try {
            ClassReader cr = new ClassReader(classBytes);
            SourceFileNameVisitor cv = new SourceFileNameVisitor();
            cr.accept(cv, ClassReader.SKIP_CODE);
            return cv.getSourceFileName();
        } catch (Exception e) {
            logger.error("Unable to extract original source file name for {} from class bytes ({} bytes).", className, classBytes.length, e);
            return null;
        }
    }

    /**
     * Sorts repositories into agent matches (agent and deployment names equal this provider's),
     * deployment matches (deployment name equal to the repository's ref) and repositories without
     * the AGENT- prefix. Any agent match makes the result those matches alone. Otherwise
     * deployment matches come first, followed by the non-agent ones, so a repository in both lists
     * appears twice.
     */
    List<ScmProto.PScmRepository> getScmRepositories(List<ScmProto.PScmRepository> pScmRepositories) {
        List<ScmProto.PScmRepository> agentMatches = new ArrayList<>();
        List<ScmProto.PScmRepository> deploymentMatches = new ArrayList<>();
        List<ScmProto.PScmRepository> nonAgentRepositories = new ArrayList<>();
        for (ScmProto.PScmRepository pScmRepository : pScmRepositories) {
            if (pScmRepository.hasAgentName() && pScmRepository.hasDeploymentName()) {
                boolean isMatch = pScmRepository.getAgentName().equals(agentName) && pScmRepository.getDeploymentName().equals(deploymentName);
                if (isMatch) {
                    agentMatches.add(pScmRepository);
                }
            }
            if (pScmRepository.hasDeploymentName()) {
                boolean isMatch = pScmRepository.getDeploymentName().equals(pScmRepository.getRef());
                if (isMatch) {
                    deploymentMatches.add(pScmRepository);
                }
            }
            if (!pScmRepository.getName().startsWith(AGENT)) {
                nonAgentRepositories.add(pScmRepository);
            }
        }

        if (agentMatches.size() > 0) {
            return agentMatches;
        }
        deploymentMatches.addAll(nonAgentRepositories);
        return deploymentMatches;
    }

    /**
     * Keeps the name passed to visitSource; it stays null when the class reports no source file.
     */
    private static class SourceFileNameVisitor extends ClassVisitor {
        private String sourceFileName;

        public SourceFileNameVisitor() {
            super(Opcodes.ASM9);
        }

        public String getSourceFileName() {
            return sourceFileName;
        }

        @Override
        public void visitSource(String sourceFile, String debug) {
            sourceFileName = sourceFile;
        }
    }
}
