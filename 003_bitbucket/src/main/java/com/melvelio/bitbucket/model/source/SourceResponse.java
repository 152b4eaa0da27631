/*
 * Adds lists of lines and their blame entries to the inherited paging fields.
 */
package com.melvelio.bitbucket.model.source;

import com.melvelio.bitbucket.model.PagedResult;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper=false leaves the inherited paging fields out of equals and hashCode.
 */
@EqualsAndHashCode(callSuper=false)
@Data
public class SourceResponse extends PagedResult {
  List<Line> lines;
  List<Blame> blame;

}
