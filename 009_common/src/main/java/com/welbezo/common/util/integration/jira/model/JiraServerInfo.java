package com.welbezo.common.util.integration.jira.model;

/**
 * The parts of Jira's serverInfo answer that are read, filled by Gson.
 */
public class JiraServerInfo {
  private String deploymentType;

  private String version;

  public String getDeploymentType() {
    return deploymentType;
  }

  public String getVersion() {
    return version;
  }
}
