package com.welbezo.common.util.integration.jira.model.update;

/**
 * A component named in an issue update, e.g. {"name":"Backend"}, filled by Gson.
 */
public class JiraComponent {
  private String name;

  public String getName() {
    return name;
  }
}
