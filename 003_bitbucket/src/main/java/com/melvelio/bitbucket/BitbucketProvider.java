/*
 * Plugs Bitbucket into the source service's provider interface. It reports fixed provider
 * metadata, creates one Bitbucket adapter per connection, and derives the API base URL from a
 * repository URL.
 */
package com.melvelio.bitbucket;

import com.melvelio.source.service.api.Scm;
import com.melvelio.source.service.api.ScmException;
import com.melvelio.source.service.api.ScmProvider;
import com.melvelio.source.service.api.model.ScmConnection;
import com.melvelio.source.service.api.model.ScmInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

public class BitbucketProvider implements ScmProvider {

    public static final String SOURCES_ROOT = "sourcesRoot";

    @Override
    public ScmInfo info() {
        // Lists SOURCES_ROOT as the only key in the list passed to ScmInfo.
        return new ScmInfo("BITBUCKET", "Bitbucket", "https://bitbucket.internal", Collections.singletonList(SOURCES_ROOT));
    }

    @Override
    public Scm provide(ScmConnection context) {
        return new Bitbucket(context);
    }

    @Override
    public URL apiUrlFromRepo(URL repoUrl) {
        try {
            return new URL(repoUrl.getProtocol(), repoUrl.getHost(), repoUrl.getPort(), "");

        } catch (MalformedURLException e) {
            throw new ScmException("Unexpected error trying to convert repository URL to API URL", e);
        }
    }

}
