/*
 * Holds one blame entry: author and committer with their timestamps, the commit's hashes, ids, URL
 * and message, and its file position.
 */
package com.melvelio.bitbucket.model.source;

import lombok.Data;

@Data
public class Blame {
  private User author;

  private long authorTimestamp;

  private User committer;

  private long committerTimestamp;

  private String commitHash;

  private String displayCommitHash;

  private String commitId;

  private String commitDisplayId;

  private String fileName;

  private int lineNumber;

  private int spannedLines;

  private String commitUrl;

  private String message;
}
