/*
 * Holds one text line; Lombok @Data generates its accessors and equality.
 */
package com.melvelio.bitbucket.model.source;

import lombok.Data;

@Data
public class Line {
  private String text;
}
