/*
 * Plugs GitHub in as an SCM provider. It describes itself, creates a new GitHub adapter for each
 * connection, and maps repository URLs to REST API base URLs.
 */
package com.melvelio.github;

import com.melvelio.source.service.api.Scm;
import com.melvelio.source.service.api.ScmException;
import com.melvelio.source.service.api.ScmProvider;
import com.melvelio.source.service.api.model.ScmConnection;
import com.melvelio.source.service.api.model.ScmInfo;

import java.net.MalformedURLException;
import java.net.URL;

public class GitHubProvider implements ScmProvider {
    public static final String GITHUB = "github.com";
    public static final String API_VERSION = "/api/v3";

    @Override
    public ScmInfo info() {
        return new ScmInfo("GITHUB", "GitHub", "https://github.com");
    }

    @Override
    public Scm provide(ScmConnection context) {
        return new GitHub(context);
    }

    @Override
    public URL apiUrlFromRepo(URL repoUrl) {
        try {
            // Hosts ending in github.com get an api. prefix and an empty path, so github.com
            // becomes api.github.com. Other hosts keep their host and port, with the path set to
            // /api/v3.
            if (!repoUrl.getHost().endsWith(GITHUB)) {
                return new URL(repoUrl.getProtocol(), repoUrl.getHost(), repoUrl.getPort(), API_VERSION);
            }
            return new URL(repoUrl.getProtocol(), "api." + repoUrl.getHost(), repoUrl.getPort(), "");
        } catch (MalformedURLException e) {
            throw new ScmException("Unexpected error trying to convert repository URL to API URL", e);
        }
    }

}
