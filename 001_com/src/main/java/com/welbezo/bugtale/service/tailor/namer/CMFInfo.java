/*
 * Holds one hit together with the class, method and field names gathered for it, and offers static
 * helpers that merge those names across a list of CMFInfo objects. The sets are kept as passed in,
 * not copied, so anything the caller adds to them later is seen by the getters and by the merges.
 */
package com.welbezo.bugtale.service.tailor.namer;

import com.google.common.collect.Sets;
import com.welbezo.common.messages.AgentProto;

import java.util.List;
import java.util.Set;

public class CMFInfo {
  private final AgentProto.PInternalAddHit addHit;
  private final Set<String> classNames;
  private final Set<String> methodNames;
  private final Set<String> fieldNames;

  public CMFInfo(AgentProto.PInternalAddHit addHit, Set<String> classNames, Set<String> methodNames, Set<String> fieldNames) {
    this.addHit = addHit;
    this.classNames = classNames;
    this.methodNames = methodNames;
    this.fieldNames = fieldNames;
  }

  public Set<String> getClassNames() {
    return classNames;
  }

  public Set<String> getMethodNames() {
    return methodNames;
  }

  public Set<String> getFieldNames() {
    return fieldNames;
  }

  /**
   * Builds a new HashSet on each call, so a name found in several entries appears once and no
   * entry's own set is changed; an empty list gives an empty set. The two methods below merge
   * method and field names the same way.
   */
  public static Set<String> getAllClassNames(List<CMFInfo> cmfs) {
    final Set<String> allClassNames = Sets.newHashSet();

    for (CMFInfo cmf : cmfs) {
      allClassNames.addAll(cmf.classNames);
    }

    return allClassNames;
  }

  public static Set<String> getAllMethodNames(List<CMFInfo> cmfs) {
    final Set<String> allMethodNames = Sets.newHashSet();

    for (CMFInfo cmf : cmfs) {
      allMethodNames.addAll(cmf.methodNames);
    }

    return allMethodNames;
  }

  public static Set<String> getAllFieldNames(List<CMFInfo> cmfs) {
    final Set<String> allFieldNames = Sets.newHashSet();

    for (CMFInfo cmf : cmfs) {
      allFieldNames.addAll(cmf.fieldNames);
    }

    return allFieldNames;
  }

  public AgentProto.PInternalAddHit getAddHit() {
    return addHit;
  }
}
