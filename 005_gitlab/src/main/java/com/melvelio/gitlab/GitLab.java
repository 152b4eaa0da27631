/*
 * Adapts a GitLab server to the Scm interface through the gitlab4j client. The constructor builds
 * one authenticated client, from a token or from a username/password login, and each method then
 * calls it, converts gitlab4j models into DTOs and wraps GitLabApiException in ScmException. Blame
 * authors' avatar URLs are cached per instance by email, so a repeated email reuses the first
 * lookup's result.
 */
package com.melvelio.gitlab;

import com.melvelio.source.service.api.Scm;
import com.melvelio.source.service.api.ScmException;
import com.melvelio.source.service.api.dto.BlameDto;
import com.melvelio.source.service.api.dto.BranchDto;
import com.melvelio.source.service.api.dto.CommitDto;
import com.melvelio.source.service.api.dto.RepositoryDto;
import com.melvelio.source.service.api.dto.SourceDto;
import com.melvelio.source.service.api.dto.TagDto;
import com.melvelio.source.service.api.mapper.ObjectMapper;
import com.melvelio.source.service.api.model.Authentication;
import com.melvelio.source.service.api.model.ScmConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Blame;
import org.gitlab4j.api.models.Branch;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.Tag;
import org.gitlab4j.api.models.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitLab implements Scm {

	private static final Logger log = LoggerFactory.getLogger(GitLab.class);

	/**
	 * Stored for an author email when no GitLab user matches it.
	 */
	private static final String DEFAULT_AVATAR_URL = "/img/header/38_personal-settings.svg";
	/**
	 * Passed with READ_TIMEOUT to the client as connect and read timeouts for all requests.
	 */
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 10000;

	private GitLabApi client;
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Maps author email to avatar URL; entries are never removed, so it grows with each new email
	 * seen.
	 */
	private Map<String,String> avatars = new HashMap<>();

	@SuppressWarnings("unchecked")
	public GitLab(ScmConnection context) {
		URL scmUrl = context.getUrl();
		Authentication auth = context.getAuthentication();

		// A token wins when present; password login is used only when the token is null.
		if (auth.getToken() != null) {
			client = new GitLabApi(scmUrl.toExternalForm(), auth.getToken());
		} else {
			try {
				client = GitLabApi.oauth2Login(scmUrl.toExternalForm(), auth.getUsername(), auth.getPassword());
			} catch (GitLabApiException e) {
				// A failed login aborts construction, so no instance exists without a client.
				throw new ScmException("Unable to login with username and password: " + e.getMessage(), e);
			}
		}
		// The mapper must know these DTO types before map is called in getRepository and
		// listRepositories.
		mapper.register(new ObjectMapper.Mapping[]{new ObjectMapper.Mapping(RepositoryDto.class),
				new ObjectMapper.Mapping(TagDto.class), new ObjectMapper.Mapping(BranchDto.class)});
		// Runs after either branch, so token and password clients get the same timeouts.
		client.setRequestTimeout(CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	@Override
	public RepositoryDto getRepository(String repoId) {
		try {
			Project project = client.getProjectApi().getProject(repoId);

			RepositoryDto repositoryDto =  (RepositoryDto) mapper.map(project, RepositoryDto.class);
			// Set from the project explicitly after the generic mapping.
			repositoryDto.setDefaultBranch(project.getDefaultBranch());
			return repositoryDto;
		} catch (GitLabApiException e) {
			throw new ScmException("Unexpected error trying to list repositories: " + e.getMessage(), e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<RepositoryDto> listRepositories(String user) {
		try {
			// Projects the authenticated user is a member of.
			List<Project> projects = client.getProjectApi().getMemberProjects();
			// Given a list, the mapper returns a collection that is cast to a set of DTOs.
			return (Set<RepositoryDto>) mapper.map(projects, RepositoryDto.class);
		} catch (GitLabApiException e) {
			throw new ScmException("Unexpected error trying to list repositories: " + e.getMessage(), e);
		}
	}

	@Override
	public Set<TagDto> listTags(String repoId) {
		try {
			List<Tag> tags = client.getTagsApi().getTags(repoId);
			// A HashSet keeps no order and drops tags whose DTOs are equal.
			Set<TagDto> tagDtos = new HashSet<>();
			tags.forEach(repositoryTag -> tagDtos.add(new TagDto(repositoryTag.getName())));
			return tagDtos;
		} catch (GitLabApiException e) {
			throw new ScmException("Unexpected error trying to list tags: " + e.getMessage(), e);
		}
	}

	@Override
	public Set<BranchDto> listBranches(String repoId) {
		try {
			List<Branch> branches = client.getRepositoryApi().getBranches(repoId);
			Set<BranchDto> branchDtos = new HashSet<>();
			branches.forEach(repositoryBranch -> branchDtos.add(new BranchDto(repositoryBranch.getName())));
			return branchDtos;
		} catch (GitLabApiException e) {
			throw new ScmException("Unexpected error trying to list branches: " + e.getMessage(), e);
		}
	}

	@Override
	public SourceDto fetchSource(String repo, String ref, String path) throws ScmException {
		// try-with-resources closes the raw stream even when reading fails.
		try (InputStream file = client.getRepositoryFileApi().getRawFile(repo, ref, path)) {
			SourceDto result = new SourceDto();
			// Decoded with the JVM default charset, so non-ASCII content depends on that setting.
			result.setContent(IOUtils.toString(file, Charset.defaultCharset()));
			return result;
		} catch (GitLabApiException|IOException e) {
			throw new ScmException("Unexpected error trying to fetch file: " + e.getMessage(), e);
		}
	}

	@Override
	public List<BlameDto> fetchBlame(String repo, String ref, String path) {
		try {
			// gitlab4j takes path before ref, the reverse of this method's parameters.
			List<Blame> blames = client.getRepositoryFileApi().getBlame(repo, path, ref);
			List<BlameDto> result = new ArrayList<>();
			for (Blame blame : blames) {
				String authorEmail = blame.getCommit().getAuthorEmail();
				if (!avatars.containsKey(authorEmail)) {
					// GitLab doesn't return the avatar URL of the blame commit, so we have to
					// make an extra REST call to get the author details
					User user = client.getUserApi().getUserByEmail(authorEmail);
					// The default is cached too, so an unknown email is not looked up again.
					if (user == null) {
						log.warn("Unable to find user by author email ({}), using default avatar.", authorEmail);
						avatars.put(authorEmail, DEFAULT_AVATAR_URL);
					} else {
						avatars.put(authorEmail, user.getAvatarUrl());
					}
				}

				CommitDto commitDto = new CommitDto();
				commitDto.setCommit(blame.getCommit().getId());
				// Uses Date.toString, so the format follows the JVM default time zone.
				commitDto.setTimestamp(blame.getCommit().getCommittedDate().toString());
				commitDto.setAuthor(blame.getCommit().getAuthorName());
				commitDto.setAvatarUrl(avatars.get(authorEmail));
				commitDto.setMessage(blame.getCommit().getMessage());
				// <server>/<group>/<project>/-/commit/<sha>
				String commitUrl = client.getGitLabServerUrl() + "/" + repo + "/-/commit/" + blame.getCommit().getId();
				commitDto.setCommitUrl(commitUrl);
				// One BlameDto per range GitLab returns, pairing its commit with the lines it last
				// touched.
				result.add(new BlameDto(commitDto, blame.getLines()));
			}
			return result;
		} catch (GitLabApiException e) {
			throw new ScmException("Unexpected error trying to fetch file: " + e.getMessage(), e);
		}
	}
}
