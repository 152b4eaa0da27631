/*
 * Runs the shared ScmJobsTest cases against the Bitbucket provider, registered under the id
 * BITBUCKET.
 */
package com.melvelio.bitbucket;

import com.melvelio.source.service.api.ScmFactory;
import com.melvelio.source.service.api.ScmJobsTest;

class BitbucketTest extends ScmJobsTest {

    @Override
    protected String register() {
        ScmFactory.addProvider(new BitbucketProvider());
        return "BITBUCKET";
    }

    @Override
    protected String repoPath() {
        // Repositories sit under /projects/{key}/repos/{slug} on this host, so acme/widgets takes
        // this path.
        return "/projects/acme/repos/widgets";
    }

    @Override
    protected String commitUrl(String commit) {
        return "http://127.0.0.1:" + server.port() + "/projects/acme/repos/widgets/commits/" + commit;
    }
}
