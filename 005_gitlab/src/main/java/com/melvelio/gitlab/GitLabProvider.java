/*
 * Registers GitLab as an SCM provider under the key GITLAB, with one configuration key,
 * sourcesRoot. It creates a new GitLab adapter for each connection and derives an API base URL
 * from a repository URL.
 */
package com.melvelio.gitlab;

import com.melvelio.source.service.api.Scm;
import com.melvelio.source.service.api.ScmException;
import com.melvelio.source.service.api.ScmProvider;
import com.melvelio.source.service.api.model.ScmConnection;
import com.melvelio.source.service.api.model.ScmInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

public class GitLabProvider implements ScmProvider {
	public static final String SOURCES_ROOT = "sourcesRoot";

	@Override
	public ScmInfo info() {
		return new ScmInfo("GITLAB", "GitLab", "https://gitlab.com", Collections.singletonList(SOURCES_ROOT));
	}

	@Override
	public Scm provide(ScmConnection context) {
		return new GitLab(context);
	}

	@Override
	public URL apiUrlFromRepo(URL repoUrl) {
		try {
			// Keeps protocol, host and port and drops the path, so any repository URL maps to its
			// server's root.
			return new URL(repoUrl.getProtocol(), repoUrl.getHost(), repoUrl.getPort(), "");
		} catch (MalformedURLException e) {
			throw new ScmException("Unexpected error trying to convert repository URL to API URL", e);
		}
	}
}
