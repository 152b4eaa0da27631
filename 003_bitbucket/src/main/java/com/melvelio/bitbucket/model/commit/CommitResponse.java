/*
 * Lombok's @Data generates accessors, equals, hashCode and toString for the commit fields,
 * including the nested author User.
 */
package com.melvelio.bitbucket.model.commit;

import com.melvelio.bitbucket.model.source.User;

import lombok.Data;

/**
 * One commit as returned by .../commits/{commitId}.
 */
@Data
public class CommitResponse {
  private String id;

  private String displayId;

  private String message;

  private User author;

  private long authorTimestamp;
}
