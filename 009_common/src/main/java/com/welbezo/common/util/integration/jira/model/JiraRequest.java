/*
 * Bean holding a request's fields and update sections; the getters and setters only store and
 * return them, and either one stays null until it is set.
 */
package com.welbezo.common.util.integration.jira.model;

import com.welbezo.common.util.integration.jira.model.fields.JiraFields;
import com.welbezo.common.util.integration.jira.model.update.JiraUpdate;

public class JiraRequest {
  private JiraFields fields;

  private JiraUpdate update;

  public JiraFields getFields() {
    return fields;
  }

  public void setFields(JiraFields fields) {
    this.fields = fields;
  }

  public JiraUpdate getUpdate() {
    return update;
  }

  public void setUpdate(JiraUpdate update) {
    this.update = update;
  }

}
