/*
 * Plugs one SCM host into ScmFactory: it describes itself, builds Scm clients and maps repository
 * URLs.
 */
package com.melvelio.source.service.api;

import com.melvelio.source.service.api.model.ScmConnection;
import com.melvelio.source.service.api.model.ScmInfo;

import java.net.URL;

public interface ScmProvider
{
    ScmInfo info();

    Scm provide(ScmConnection scmConnection);

    URL apiUrlFromRepo(URL repoUrl);

    default String repoFromUrl(URL repoUrl) {
        // Drops the first character of the path, so "/org/repo" becomes "org/repo".
        return repoUrl.getPath().substring(1);
    }
}
