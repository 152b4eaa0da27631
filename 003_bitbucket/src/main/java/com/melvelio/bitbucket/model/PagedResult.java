/*
 * Shared paging fields, given accessors, equals, hashCode and toString by Lombok.
 */
package com.melvelio.bitbucket.model;

import lombok.Data;

@Data
public abstract class PagedResult {
  private long size;

  private long limit;

  private long start;

  private boolean isLastPage;
}
