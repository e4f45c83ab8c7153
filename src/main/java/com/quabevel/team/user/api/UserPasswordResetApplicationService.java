/*
 * Declares the token-based password reset flow: request by email, validate the token, then reset.
 */
package com.quabevel.team.user.api;

public interface UserPasswordResetApplicationService {
  void requestPasswordReset(String email);

  void validatePasswordResetToken(String token);

  void resetUserPassword(String token, String password);
}
