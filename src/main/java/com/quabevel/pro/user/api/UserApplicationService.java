/*
 * Declares the user operations offered to clients, from registration through login to removal.
 * UserManagementClientService declares the same kinds of calls without permission checks of its
 * own.
 */
package com.quabevel.pro.user.api;

import com.quabevel.pro.user.api.representations.PagedCollection;
import com.quabevel.pro.user.api.representations.UserBasicInfoRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** User operations offered to clients. */
public interface UserApplicationService {

  UserRepresentation registerUser(UserRepresentation newUserRepresentation);

  UserRepresentation updateUser(UserRepresentation userRepresentation, @Nullable String newUserId);

  /**
   * Takes checkRoot and newUserId as UserManagementClientService.updateUser does.
   */
  UserRepresentation updateUserNoAdminPermissions(UserRepresentation userRepresentation, boolean checkRoot,
                                                  @Nullable String newUserId);

  /**
   * userId must be non-null. newUserId may be null and, as UserManagementClientService states,
   * names the user who takes over the removed user's data.
   */
  void removeUser(@Nonnull String userId, @Nullable String newUserId);

  Collection<UserRepresentation> allUsers();

  Collection<UserBasicInfoRepresentation> allActiveUsersBasicInfo();

  PagedCollection<UserRepresentation> getPaginatedUsers(int page, int pageSize);

  /** Without the current password only an admin may change another user's password. */
  void changeUserPassword(String userId, @Nullable String currentPassword, String newPassword);

  LoginResult login(String username, String password);

  LoginResult login(String username, String password, boolean isOauthEnabled);

  /**
   * Logs in by email alone, which UserManagementClientService notes relies on the caller having
   * verified the user by other means.
   */
  LoginResult login(String email);

  /**
   * Empty rather than null for an unknown user, unlike getBasicUserInfo.
   */
  Optional<UserRepresentation> getUser(String userId);

  void setUserEnablement(String userId, boolean isEnabled);

  /** Null for an unknown user. */
  UserBasicInfoRepresentation getBasicUserInfo(String userId);
}
