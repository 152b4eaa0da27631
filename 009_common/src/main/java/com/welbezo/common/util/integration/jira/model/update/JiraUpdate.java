/*
 * Groups component changes by operation in a multimap that GsonParser's adapter writes as [{"add":
 * component}, ...]. It starts empty, never null, unless a setter passes null.
 */
package com.welbezo.common.util.integration.jira.model.update;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

public class JiraUpdate {

  public Multimap<JiraOperation, JiraComponent> getComponents() {
    return components;
  }

  public void setComponents(Multimap<JiraOperation, JiraComponent> components) {
    this.components = components;
  }

  private Multimap<JiraOperation, JiraComponent> components = ArrayListMultimap.create();
}
