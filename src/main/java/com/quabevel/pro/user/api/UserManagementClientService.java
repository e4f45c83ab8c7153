/*
 * Declares the raw user operations without permission checks, including creating and updating
 * users from an external source and logging in by email alone.
 */
package com.quabevel.pro.user.api;

import com.quabevel.pro.user.api.representations.PagedCollection;
import com.quabevel.pro.user.api.representations.UserRepresentation;

import javax.annotation.Nullable;

/** User creation, change and login, without permission checks of its own. */
public interface UserManagementClientService {

  PagedCollection<UserRepresentation> getPaginatedUsers(int page, int pageSize);

  /**
   * Same parameters as the three-argument login of UserApplicationService.
   */
  LoginResult login(String username, String password, boolean isOauthEnabled);

  /** Logs in by email alone; the caller has verified the user by other means. */
  LoginResult login(String email);

  /** newUserId names the user that takes over the removed user's data, if any. */
  void removeUser(String userId, @Nullable String newUserId);

  UserRepresentation registerUser(UserRepresentation user);

  UserRepresentation createExternalUser(UserRepresentation user);

  UserRepresentation updateExternalUser(UserRepresentation user);

  /**
   * Takes the same checkRoot and newUserId as UserApplicationService.updateUserNoAdminPermissions.
   */
  UserRepresentation updateUser(UserRepresentation user, boolean checkRoot, @Nullable String newUserId);

  void setUserEnablement(String userId, boolean isEnabled);
}
