/*
 * Mutable bean with a user's id, names and email only, without role or account state; Lombok adds
 * accessors.
 */
package com.quabevel.pro.user.api.representations;

import lombok.Data;
import lombok.NoArgsConstructor;

/** What any user may see of another user. */
@Data
@NoArgsConstructor
public class UserBasicInfoRepresentation {
  private String userId;
  private String username;
  private String firstName;
  private String lastName;
  private String email;
}
