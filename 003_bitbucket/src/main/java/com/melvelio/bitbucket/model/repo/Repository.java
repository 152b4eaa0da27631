package com.melvelio.bitbucket.model.repo;

import lombok.Data;

/**
 * defaultBranch is not part of the repository answer; it is filled from .../branches/default.
 */
@Data
public class Repository {
  private String slug;

  private String name;

  private Project project;

  private String defaultBranch;
}
