/*
 * Declares operations to register the super user and reset its password.
 */
package com.quabevel.team.user.api;

public interface SuperUserApplicationService {
  void resetPasswordForSuperUser(String encryptedPassword);

  void registerSuperUser(String username, String password);
}
