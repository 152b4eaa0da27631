/*
 * Overrides configureRequest so every connection this GitHubClient prepares gets a 3000 ms connect
 * timeout and a 10000 ms read timeout.
 */
package com.melvelio.github;

import java.net.HttpURLConnection;

import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * GitHubClient whose connections give up after fixed connect and read timeouts.
 */
public class GitHubTimeoutClient extends GitHubClient {
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 10000;

    public GitHubTimeoutClient(String hostname, int port, String scheme) {
        super(hostname, port, scheme);
    }

    @Override
    protected HttpURLConnection configureRequest(HttpURLConnection request) {
        // The parent's setup runs first and the timeouts are set after it, so they are the ones in
        // force.
        super.configureRequest(request);
        request.setConnectTimeout(CONNECT_TIMEOUT);
        request.setReadTimeout(READ_TIMEOUT);
        return request;
    }
}
