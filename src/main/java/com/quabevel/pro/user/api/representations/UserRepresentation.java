/*
 * Mutable user bean, with Lombok generating accessors, equals, hashCode and toString. It can be
 * built empty, from a bare id with defaults, or from every field, with or without a last-login
 * time. The two derived role checks are kept out of JSON, so only stored fields are written.
 */
package com.quabevel.pro.user.api.representations;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.ConstructorProperties;
import java.time.Instant;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserRepresentation {
  private String uniqueId;
  private UserPersonalDataRepresentation personalData;
  private String username;
  private String password;
  private UserRoleRepresentation userRole;
  private boolean enabled;
  private boolean external;
  private String userStatus;

  /** Last interactive login; null for users that never logged in. */
  @Nullable private Instant lastLoginAt;

  public UserRepresentation(
      String uniqueId,
      UserPersonalDataRepresentation personalData,
      String username,
      String password,
      UserRoleRepresentation userRole,
      boolean enabled,
      boolean external,
      String userStatus) {
    // Passing null for lastLoginAt marks the user as never logged in.
    this(uniqueId, personalData, username, password, userRole, enabled, external, userStatus, null);
  }

  /**
   * Names the parameters in order, so tools that read this annotation, such as Jackson, can match
   * properties to arguments by name.
   */
  @ConstructorProperties({
    "uniqueId", "personalData", "username", "password", "userRole", "enabled", "external",
    "userStatus", "lastLoginAt"
  })
  public UserRepresentation(
      String uniqueId,
      UserPersonalDataRepresentation personalData,
      String username,
      String password,
      UserRoleRepresentation userRole,
      boolean enabled,
      boolean external,
      String userStatus,
      @Nullable Instant lastLoginAt) {
    this.uniqueId = uniqueId;
    this.personalData = personalData;
    this.username = username;
    this.password = password;
    this.userRole = userRole;
    this.enabled = enabled;
    this.external = external;
    this.userStatus = userStatus;
    this.lastLoginAt = lastLoginAt;
  }

  /**
   * Username, password and status stay null and both flags stay false; the role defaults to USER
   * and the personal data to an empty object.
   */
  public UserRepresentation(String uniqueId) {
    this.uniqueId = uniqueId;
    this.personalData = new UserPersonalDataRepresentation();
    this.userRole = UserRoleRepresentation.USER;
  }

  /**
   * Calling equals on the constant makes a null role yield false instead of throwing.
   */
  @JsonIgnore
  public boolean isAdmin() {
    return UserRoleRepresentation.ADMIN.equals(userRole);
  }

  @JsonIgnore
  public boolean isConsumer() {
    return UserRoleRepresentation.CONSUMER.equals(userRole);
  }
}
