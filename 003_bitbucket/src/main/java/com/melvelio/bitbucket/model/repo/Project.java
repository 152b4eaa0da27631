/*
 * Holds a project's key and name, with Lombok-generated accessors and equality.
 */
package com.melvelio.bitbucket.model.repo;

import lombok.Data;

@Data
public class Project {
  private String key;

  private String name;
}
