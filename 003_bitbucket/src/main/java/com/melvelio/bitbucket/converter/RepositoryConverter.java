/*
 * Builds RepositoryDto objects from Bitbucket repositories, copying the slug as the name and the
 * default branch, for one repository or a whole set.
 */
package com.melvelio.bitbucket.converter;

import com.melvelio.bitbucket.model.repo.Repository;
import com.melvelio.source.service.api.dto.RepositoryDto;

import java.util.HashSet;
import java.util.Set;

public class RepositoryConverter {

    public static Set<RepositoryDto> convert(Set<Repository> repositories) {
        Set<RepositoryDto> result = new HashSet<>();
        for (Repository repository : repositories) {
            RepositoryDto item = new RepositoryDto();
            item.setName(repository.getSlug());
            // The default branch is whatever Bitbucket.listRepositories set on the repository, and
            // stays unset where the server returned no default.
            item.setDefaultBranch(repository.getDefaultBranch());
            result.add(item);
        }
        return result;
    }

    public static RepositoryDto convert(Repository repository) {
        RepositoryDto result = new RepositoryDto();
        result.setName(repository.getSlug());
        result.setDefaultBranch(repository.getDefaultBranch());
        return result;
    }

}
