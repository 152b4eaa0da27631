/*
 * Defines the operations a source-control host offers: listing repositories by owner, looking up
 * one repository, listing its tags and branches, and fetching a file's source or blame at a ref
 * and path. The URL overloads turn the URL path into a repository name and call the string
 * versions.
 */
package com.melvelio.source.service.api;

import com.melvelio.source.service.api.dto.BlameDto;
import com.melvelio.source.service.api.dto.BranchDto;
import com.melvelio.source.service.api.dto.RepositoryDto;
import com.melvelio.source.service.api.dto.SourceDto;
import com.melvelio.source.service.api.dto.TagDto;

import java.net.URL;
import java.util.List;
import java.util.Set;

public interface Scm
{
    Set<RepositoryDto> listRepositories(String owner);

    RepositoryDto getRepository(String name);

    Set<TagDto> listTags(String repository);

    Set<BranchDto> listBranches(String repository);

    SourceDto fetchSource(String repository, String ref, String path);

    default SourceDto fetchSource(URL repo, String ref, String path) {
        // Only the first slash is removed, so a path "/org/repo" becomes "org/repo"; any later
        // slashes stay in the name.
        final String repository = repo.getPath().replaceFirst("/", "");
        return fetchSource(repository, ref, path);
    }

    List<BlameDto> fetchBlame(String repository, String ref, String path);

    default List<BlameDto> fetchBlame(URL repo, String ref, String path) {
        final String repository = repo.getPath().replaceFirst("/", "");
        return fetchBlame(repository, ref, path);
    }
}
