/*
 * Talks to GitHub or GitLab through ScmFactory. getScm builds a client for a repository URL and
 * token, and getRefs uses that client to collect the default branch, branches and tags into a
 * response message. getRefs does not throw for a failed client lookup, a malformed URL or a failed
 * SCM call; those cases give an empty or partly filled response.
 */
package com.welbezo.bugtale.service.sourcecode;

import com.melvelio.github.GitHubProvider;
import com.melvelio.gitlab.GitLabProvider;
import com.melvelio.source.service.api.Scm;
import com.melvelio.source.service.api.ScmException;
import com.melvelio.source.service.api.ScmFactory;
import com.melvelio.source.service.api.model.Authentication;
import com.melvelio.source.service.api.model.ScmConnection;
import com.welbezo.common.messages.ScmProto;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceAttachUtil {
    protected static final Logger logger = LoggerFactory.getLogger(SourceAttachUtil.class);

    static {
        ScmFactory.addProvider(new GitHubProvider());
        ScmFactory.addProvider(new GitLabProvider());
    }

    public static ScmProto.PSourceAttachGetRefsResponse getRefs(String type, String url, String token) {
        ScmProto.PSourceAttachGetRefsResponse.Builder builder = ScmProto.PSourceAttachGetRefsResponse.newBuilder();

        Scm scm = getScm(type, url, token);
        if (scm == null) {
            logger.error("Unable to load repository refs for {}", url);
            return builder.build();
        }

        String repoId;
        try {
            URL repoUrl = new URL(url);
            // The repository id is the URL path without its leading slash, so the path "/team/app"
            // gives "team/app".
            repoId = repoUrl.getPath().substring(1);
        } catch (MalformedURLException mue) {
            logger.error("Malformed URL {} when getting source repository refs", url);
            return builder.build();
        }

        // A missing default branch is only logged, and the response still goes on to list branches
        // and tags.
        try {
            builder.setDefaultBranch(scm.getRepository(repoId).getDefaultBranch());
        } catch (Exception exception) {
            logger.info("Default branch not set for source attach configuration.");
        }

        // If listing fails part way, the names already added stay in the response alongside the
        // error flag and message.
        try {
            scm.listBranches(repoId).forEach(branchDto -> builder.addBranches(branchDto.getName()));
            scm.listTags(repoId).forEach(tagDto -> builder.addTags(tagDto.getName()));
        } catch (Exception scmException) {
            logger.error("Unable to load repository refs for {}", url);
            builder.setMessage("Unable to connect");
            builder.setHasError(true);
        }
        return builder.build();
    }

    /**
     * Returns null when the URL is malformed or the factory cannot derive an API URL for the given
     * type. The type is also used as the connection's provider id.
     */
    public static Scm getScm(String type, String url, String token) {
        Authentication authentication = new Authentication(token);
        URL apiUrl;
        try {
            apiUrl = ScmFactory.apiUrlFromRepo(type, new URL(url));
        } catch (MalformedURLException | ScmException mue) {
            logger.error("Unable to load repository SCM {}, {}", type, url);
            return null;
        }

        ScmConnection scmConnection = new ScmConnection();
        scmConnection.setAuthentication(authentication);
        scmConnection.setProviderId(type);
        scmConnection.setUrl(apiUrl);
        return ScmFactory.create(scmConnection);
    }

}
