/*
 * Implements Scm over a GitHub server, using egit REST services on one shared GitHubClient and
 * BlameApi for GraphQL blame. The constructor sets the credentials for both clients once and
 * registers the DTO mappings that listRepositories relies on. Each read method creates a fresh
 * service per call, converts the results to DTOs and wraps I/O failures in ScmException.
 * fetchBlame combines two requests: blame ranges from BlameApi and the file text from fetchSource,
 * so each range carries its own source lines.
 */
package com.melvelio.github;

import com.google.common.base.Splitter;
import com.melvelio.github.model.Blame;
import com.melvelio.github.model.Range;
import com.melvelio.source.service.api.Scm;
import com.melvelio.source.service.api.ScmException;
import com.melvelio.source.service.api.dto.BlameDto;
import com.melvelio.source.service.api.dto.BranchDto;
import com.melvelio.source.service.api.dto.CommitDto;
import com.melvelio.source.service.api.dto.RepositoryDto;
import com.melvelio.source.service.api.dto.SearchResultDto;
import com.melvelio.source.service.api.dto.SourceDto;
import com.melvelio.source.service.api.dto.TagDto;
import com.melvelio.source.service.api.mapper.ObjectMapper;
import com.melvelio.source.service.api.model.Authentication;
import com.melvelio.source.service.api.model.ScmConnection;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Credentials;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryBranch;
import org.eclipse.egit.github.core.RepositoryContents;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.RepositoryTag;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.RequestException;
import org.eclipse.egit.github.core.service.ContentsService;
import org.eclipse.egit.github.core.service.RepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitHub implements Scm {
    private static final Logger log = LoggerFactory.getLogger(GitHub.class);
    private GitHubClient client;
    /**
     * Holds the mappings registered in the constructor; of the methods here, only listRepositories
     * uses it.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private BlameApi blameApi;

    public GitHub(ScmConnection connection) {
        URL scmUrl = connection.getUrl();
        // Only host, port and protocol are passed, so any path on the connection URL is not used
        // by the REST client.
        client = new GitHubTimeoutClient(scmUrl.getHost(), scmUrl.getPort(), scmUrl.getProtocol());
        Authentication auth = connection.getAuthentication();
        // A token takes precedence over username and password. BlameApi is given the same
        // credentials, whichever branch runs.
        if (auth.getToken() == null) {
            client.setCredentials(auth.getUsername(), auth.getPassword());
        } else {
            client.setOAuth2Token(auth.getToken());
        }
        // Credentials.basic yields "Basic " followed by Base64 of user:password; otherwise the
        // token gets a Bearer prefix, matching the choice made for the REST client just above.
        blameApi = BlameApi.create(scmUrl, auth.getToken() == null
            ? Credentials.basic(auth.getUsername(), auth.getPassword()) : "Bearer " + auth.getToken());

        // The RepositoryDto mapping pairs defaultBranch with masterBranch, the same correspondence
        // getRepository copies by hand.
        mapper.register(
            new ObjectMapper.Mapping(RepositoryDto.class,
                new ObjectMapper.AttributeMapping("defaultBranch", "masterBranch")),
            new ObjectMapper.Mapping(TagDto.class), new ObjectMapper.Mapping(BranchDto.class),
            new ObjectMapper.Mapping(SearchResultDto.class));
    }

    @Override
    public RepositoryDto getRepository(String repoId) {
        try {
            RepositoryService repoService = new RepositoryService(client);
            // repoId is parsed by RepositoryId.createFromId, which expects the owner/name form.
            RepositoryId repositoryId = RepositoryId.createFromId(repoId);
            Repository repository = repoService.getRepository(repositoryId);
            RepositoryDto repositoryDto = new RepositoryDto();
            repositoryDto.setName(repository.getName());
            repositoryDto.setDefaultBranch(repository.getMasterBranch());
            return repositoryDto;
        } catch (IOException e) {
            throw new ScmException("Unexpected error getting repository: " + e.getMessage(), e);
        }
    }

    @Override
    public Set<RepositoryDto> listRepositories(String userOrOrg) {
        try {
            RepositoryService repoService = new RepositoryService(client);
            // A HashSet merges user and organisation listings, so a repository seen in both is
            // kept once, as far as Repository equality recognises it.
            Set<Repository> combined = new HashSet<>();

            List<Repository> repos1 = repoService.getRepositories(userOrOrg);
            combined.addAll(repos1);

            // A RequestException from the organisation listing, for instance when the name is a
            // user, is logged and ignored so the user's repositories are still returned; other I/O
            // errors reach the outer catch.
            try {
                List<Repository> repos2 = repoService.getOrgRepositories(userOrOrg);
                combined.addAll(repos2);
            } catch (RequestException e) {
                log.debug("Unable to fetch organization repos given the userOrOrg: {}", userOrOrg);
            }
            return mapper.map(combined, RepositoryDto.class);
        } catch (IOException e) {
            throw new ScmException("Unexpected error listing repositories: " + e.getMessage(), e);
        }
    }


    @Override
    public Set<TagDto> listTags(String repoId) {
        try {
            RepositoryService repoService = new RepositoryService(client);
            RepositoryId repositoryId = RepositoryId.createFromId(repoId);
            List<RepositoryTag> tags = repoService.getTags(repositoryId);

            Set<TagDto> tagDtos = new HashSet<>();
            // Only tag names are kept, so tags collapse if TagDto treats equal names as equal.
            tags.forEach(repositoryTag -> tagDtos.add(new TagDto(repositoryTag.getName())));

            return tagDtos;
        } catch (IOException e) {
            throw new ScmException("Unexpected error listing tags: " + e.getMessage(), e);
        }
    }


    @Override
    public Set<BranchDto> listBranches(String repoId) {
        try {
            RepositoryService repoService = new RepositoryService(client);
            RepositoryId repositoryId = RepositoryId.createFromId(repoId);
            List<RepositoryBranch> branches = repoService.getBranches(repositoryId);

            Set<BranchDto> branchDtos = new HashSet<>();
            branches.forEach(repositoryBranch -> branchDtos.add(new BranchDto(repositoryBranch.getName())));

            return branchDtos;
        } catch (IOException e) {
            throw new ScmException("Unexpected error listing branches: " + e.getMessage(), e);
        }
    }


    @Override
    public SourceDto fetchSource(String repository, String ref, String path) {
        try {
            ContentsService contentService = new ContentsService(client);
            RepositoryId repoId = RepositoryId.createFromId(repository);
            // The path is expected to name a single file, and only the first entry of the returned
            // list is read.
            List<RepositoryContents> contents = contentService.getContents(repoId, path, ref);
            String content = contents.get(0).getContent();
            // Missing content is reported directly; this ScmException is unchecked, so it bypasses
            // the IOException handler below.
            if (content == null) {
                throw new ScmException("File's contents are missing for: " + path);
            }
            SourceDto result = new SourceDto();
            // GitHub returns file content Base64-encoded; the decoded bytes are turned into text
            // with the platform default charset.
            result.setContent(new String(Base64.decodeBase64(content)));

            return result;
        } catch (IOException e) {
            throw new ScmException("Unexpected error trying to fetch file: " + e.getMessage(), e);
        }
    }

    @Override
    public List<BlameDto> fetchBlame(String repo, String ref, String path) {
        // Blame and source are both fetched at the same ref, so the blame line numbers index into
        // this exact file text.
        Blame blames = blameApi.blame(repo, ref, path);
        SourceDto file = fetchSource(repo, ref, path);

        List<BlameDto> result = new ArrayList<>();
        // Splitting on "\n" alone keeps any "\r" at line ends, and a trailing newline yields a
        // final empty element.
        List<String> lines = Splitter.on("\n").splitToList(file.getContent());

        for (Range range : blames.getRanges()) {
            List<String> blameLines = new ArrayList<>();
            // Ranges are 1-based and inclusive: startingLine 3 and endingLine 5 read indexes 2, 3
            // and 4, which is three lines.
            for (int i = range.getStartingLine() - 1; i <= range.getEndingLine() - 1; ++i) {
                blameLines.add(lines.get(i));
            }

            CommitDto commitDto = new CommitDto();
            // The commit and its author are read without null checks.
            String author = range.getCommit().getAuthor().getName();
            String avatarUrl = range.getCommit().getAuthor().getAvatarUrl();

            String commit = range.getCommit().getOid();
            String commitUrl = range.getCommit().getCommitUrl();
            String message = range.getCommit().getMessage();
            String timestamp = range.getCommit().getAuthoredDate();

            commitDto.setAuthor(author);
            commitDto.setCommit(commit);
            commitDto.setCommitUrl(commitUrl);
            commitDto.setTimestamp(timestamp);
            commitDto.setMessage(message);
            commitDto.setAvatarUrl(avatarUrl);
            // One BlameDto is produced per range, in the order BlameApi returned them.
            result.add(new BlameDto(commitDto, blameLines));
        }

        return result;
    }
}
