/*
 * Parses a repository path into a project key and repository slug, throwing when the first segment
 * is neither users nor projects.
 */
package com.melvelio.bitbucket.model;

import lombok.Data;

@Data
public class RepoKey {

  private String projectKey;

  private String repositorySlug;

  public RepoKey(String repoId) {
    // For example "projects/ABC/repos/app" gives ABC and app; a leading slash leaves part 0 empty
    // and throws.
    final String[] repoIdParts = repoId.split("/");
    if (repoIdParts[0].equals("users") || repoIdParts[0].equals("projects")) {
      projectKey = repoIdParts[1];
      repositorySlug = repoIdParts[3];
    } else {
      throw new RuntimeException(
          "Invalid URL format (Expected '/users/__/repos/__' or '/projects/__/repos/__')");
    }
  }
}
