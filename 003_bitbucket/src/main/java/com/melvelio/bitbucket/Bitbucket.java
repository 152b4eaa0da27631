/*
 * Adapts a Bitbucket server to the Scm interface by turning DTO requests into REST calls made
 * through one BitbucketClient, then mapping the replies with the converter classes. Repository
 * reads make one extra call per repository to fill in the default branch. Blame reads take the
 * file's blame entries and add each entry's commit message, looked up through a per-instance cache
 * keyed by commit id. They also add a browser link to the commit, built from the connection URL,
 * before the entries are turned into BlameDto lists.
 */
package com.melvelio.bitbucket;

import com.melvelio.bitbucket.converter.RefConverter;
import com.melvelio.bitbucket.converter.RepositoryConverter;
import com.melvelio.bitbucket.converter.SourceConverter;
import com.melvelio.bitbucket.model.RepoKey;
import com.melvelio.bitbucket.model.commit.CommitResponse;
import com.melvelio.bitbucket.model.ref.BranchesResponse;
import com.melvelio.bitbucket.model.ref.RefResponse;
import com.melvelio.bitbucket.model.ref.TagsResponse;
import com.melvelio.bitbucket.model.repo.Repository;
import com.melvelio.bitbucket.model.repo.RepositoryResponse;
import com.melvelio.bitbucket.model.source.Blame;
import com.melvelio.bitbucket.model.source.SourceResponse;
import com.melvelio.source.service.api.Scm;
import com.melvelio.source.service.api.ScmException;
import com.melvelio.source.service.api.dto.BlameDto;
import com.melvelio.source.service.api.dto.BranchDto;
import com.melvelio.source.service.api.dto.RepositoryDto;
import com.melvelio.source.service.api.dto.SourceDto;
import com.melvelio.source.service.api.dto.TagDto;
import com.melvelio.source.service.api.model.ScmConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bitbucket implements Scm {

    private static final Logger log = LoggerFactory.getLogger(Bitbucket.class);

    private ScmConnection context;
    /**
     * Commit details by commit id, filled only by fetchBlame and never cleared, so it grows for as
     * long as this instance lives.
     */
    private Map<String, CommitResponse> commitCache;
    private BitbucketClient client;

    public Bitbucket(ScmConnection context){
        this.context = context;
        this.commitCache = new HashMap<>();
        this.client = new BitbucketClient(context);
    }

    @Override
    public RepositoryDto getRepository(String repoId) {
        RepoKey repoKey = new RepoKey(repoId);
        Repository repository = client.fetchRepository(repoKey);
        // A second request; the default branch is only set when the client returns a non-null ref.
        RefResponse branch = client.defaultBranch(repository);
        if (branch != null) {
            repository.setDefaultBranch(branch.getDisplayId());
        }
        return RepositoryConverter.convert(repository);
    }

    @Override
    public Set<RepositoryDto> listRepositories(String projectKey) {
        RepositoryResponse repositoryResponse = client.listRepositories(projectKey);
        Set<Repository> repositories = repositoryResponse.getRepositories();

        // Update with the default branch
        for (Repository repository : repositories) {
            // One extra request per repository, so a project with 40 repositories costs 41 calls
            // in all.
            RefResponse branch = client.defaultBranch(repository);
            if (branch != null) {
                repository.setDefaultBranch(branch.getDisplayId());
            }
        }

        return RepositoryConverter.convert(repositories);
    }

    @Override
    public Set<TagDto> listTags(String repoId) {
        RepoKey repoKey = new RepoKey(repoId);
        TagsResponse tagsResponse = client.listTags(repoKey);
        return RefConverter.convert(tagsResponse);
    }

    @Override
    public Set<BranchDto> listBranches(String repoId) {
        RepoKey repoKey = new RepoKey(repoId);
        BranchesResponse branchesResponse = client.listBranches(repoKey);
        return RefConverter.convert(branchesResponse);
    }

    @Override
    public SourceDto fetchSource(String repo, String ref, String path) throws ScmException {
        RepoKey repoKey = new RepoKey(repo);
        // Uses the same blame-enabled browse call as fetchBlame; only the line texts are used.
        SourceResponse sourceResponse = client.sourceWithBlame(repoKey, path, ref);
        return SourceConverter.convert(sourceResponse);
    }

    @Override
    public List<BlameDto> fetchBlame(String repoId, String ref, String path) {
        RepoKey repoKey = new RepoKey(repoId);
        SourceResponse sourceResponse = client.sourceWithBlame(repoKey, path, ref);

        // Enrich commit message
        for (Blame blame : sourceResponse.getBlame()) {
            String commitId = blame.getCommitId();
            // A commit id seen before in this instance costs no request: 5 blame entries over 2
            // distinct commits make 2 commitDetails calls the first time and 0 on a later call for
            // the same commits.
            if (commitCache.containsKey(commitId)) {
                blame.setMessage(commitCache.get(commitId).getMessage());
            } else {
                CommitResponse commitResponse = client.commitDetails(repoKey, commitId);
                commitCache.put(commitId, commitResponse);
                blame.setMessage(commitResponse.getMessage());
            }
        }

        // Add commit url
        for (Blame blame : sourceResponse.getBlame()) {
            String commitId = blame.getCommitId();
            // The commit link starts from the connection URL's full string form, unlike REST
            // calls, which use only its protocol, host and port.
            blame.setCommitUrl(context.getUrl() + "/projects/" + repoKey.getProjectKey()
                    + "/repos/" + repoKey.getRepositorySlug() + "/commits/" + commitId);
        }

        // Yields one BlameDto for each blame entry, in response order, carrying the message and
        // link set above.
        return SourceConverter.convert(sourceResponse, true);
    }

}
