/*
 * Holds one ref's fields with Lombok accessors; type marks it a branch or tag.
 */
package com.melvelio.bitbucket.model.ref;

import lombok.Data;

@Data
public class RefResponse {

  private String id;

  private String displayId;

  private RefType type;

  private String latestCommit;

  private String latestChangeset;

  private boolean isDefault;
}
