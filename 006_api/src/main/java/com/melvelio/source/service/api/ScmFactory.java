/*
 * Finds SCM providers by id and passes calls on to them. Providers given to addProvider go into a
 * static set. Once that set holds any provider, it replaces ServiceLoader discovery for both
 * listing and lookup, so discovered providers are no longer seen. Lookup returns the first
 * provider whose info id matches and throws ScmException if none does.
 */
package com.melvelio.source.service.api;

import com.melvelio.source.service.api.model.ScmConnection;
import com.melvelio.source.service.api.model.ScmInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

public class ScmFactory {

    /**
     * Static, so it is shared by every caller; HashSet drops a provider equal to one already
     * added.
     */
    private static Set<ScmProvider> providers = new HashSet<>();

    public static List<ScmInfo> availableProviders() {
        // A new loader is built on each call, even when the registered set is used instead.
        final ServiceLoader<ScmProvider> loader = ServiceLoader
            .load(ScmProvider.class);
        final Iterator<ScmProvider> iterator;
        if (providers.size() > 0) {
            iterator = providers.iterator();
        } else {
            iterator = loader.iterator();
        }
        List<ScmInfo> result = new ArrayList<>();
        while (iterator.hasNext()) {
            ScmProvider scmProvider = iterator.next();
            result.add(scmProvider.info());
        }
        return result;
    }

    public static Scm create(ScmConnection connection) {
        return findProvider(connection.getProviderId()).provide(connection);
    }

    public static URL apiUrlFromRepo(String providerId, URL repoUrl) {
        return findProvider(providerId).apiUrlFromRepo(repoUrl);
    }

    public static String repoFromUrl(String providerId, URL repoUrl) {
        return findProvider(providerId).repoFromUrl(repoUrl);
    }

    private static ScmProvider findProvider(String providerId) {
        final ServiceLoader<ScmProvider> loader = ServiceLoader
            .load(ScmProvider.class);
        final Iterator<ScmProvider> iterator;
        if (providers.size() > 0) {
            iterator = providers.iterator();
        } else {
            iterator = loader.iterator();
        }
        while (iterator.hasNext()) {
            ScmProvider provider = iterator.next();
            // Ids match case-insensitively, so "GitHub" finds a provider with id "github"; a null
            // providerId matches nothing and ends in the exception.
            if (provider.info().getId().equalsIgnoreCase(providerId)) {
                return provider;
            }
        }
        throw new ScmException(
            "Unable to find SCM Provider with id: " + providerId);
    }

    public static void addProvider(ScmProvider scmProvider) {
        providers.add(scmProvider);
    }
}
