package com.melvelio.bitbucket.model.repo;

import com.google.gson.annotations.SerializedName;
import com.melvelio.bitbucket.model.PagedResult;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One page of .../projects/{key}/repos; the items are in "values".
 */
@EqualsAndHashCode(callSuper=false)
@Data
public class RepositoryResponse extends PagedResult {
  @SerializedName("values")
  private Set<Repository> repositories;
}
