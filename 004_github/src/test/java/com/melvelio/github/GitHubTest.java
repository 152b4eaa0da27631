/*
 * Runs the shared ScmJobsTest cases against the GitHub provider, registered under the id GITHUB.
 */
package com.melvelio.github;

import com.melvelio.source.service.api.ScmFactory;
import com.melvelio.source.service.api.ScmJobsTest;

class GitHubTest extends ScmJobsTest {

    @Override
    protected String register() {
        ScmFactory.addProvider(new GitHubProvider());
        return "GITHUB";
    }

    @Override
    protected String repoPath() {
        return "/acme/widgets";
    }

    @Override
    protected String commitUrl(String commit) {
        // GitHub commit pages take the form /{owner}/{repo}/commit/{sha}, so blame commits are
        // expected to carry this URL.
        return "http://127.0.0.1:" + server.port() + "/acme/widgets/commit/" + commit;
    }
}
