/*
 * Runs the shared ScmJobsTest cases against the GitLab provider, registered under the id GITLAB.
 */
package com.melvelio.gitlab;

import com.melvelio.source.service.api.ScmFactory;
import com.melvelio.source.service.api.ScmJobsTest;

class GitLabTest extends ScmJobsTest {

    @Override
    protected String register() {
        ScmFactory.addProvider(new GitLabProvider());
        return "GITLAB";
    }

    @Override
    protected String repoPath() {
        return "/acme/widgets";
    }

    @Override
    protected String commitUrl(String commit) {
        // GitLab puts commit pages under /-/commit/, unlike the GitHub form, which has no dash
        // segment.
        return "http://127.0.0.1:" + server.port() + "/acme/widgets/-/commit/" + commit;
    }
}
