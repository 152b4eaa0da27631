/*
 * Holds a page's tag refs in values; callSuper=false leaves PagedResult's fields out of equals and
 * hashCode.
 */
package com.melvelio.bitbucket.model.ref;

import com.melvelio.bitbucket.model.PagedResult;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper=false)
@Data
public class TagsResponse extends PagedResult {
  private List<RefResponse> values;
}
