/*
 * The two kinds of ref a RefResponse can report.
 */
package com.melvelio.bitbucket.model.ref;

public enum RefType {
  BRANCH,
  TAG;
}
