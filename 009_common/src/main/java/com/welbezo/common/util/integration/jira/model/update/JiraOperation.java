/*
 * Update operation kinds; as JiraUpdate keys, each constant name becomes a JSON key.
 */
package com.welbezo.common.util.integration.jira.model.update;

public enum JiraOperation {
  add
}
