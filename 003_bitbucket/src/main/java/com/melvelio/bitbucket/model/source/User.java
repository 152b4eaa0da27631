/*
 * A user's name, email, display name and avatar URL, with Lombok accessors.
 */
package com.melvelio.bitbucket.model.source;

import lombok.Data;

@Data
public class User {
  private String name;

  private String emailAddress;

  private String displayName;

  private String avatarUrl;
}
