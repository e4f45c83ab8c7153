/*
 * Unchecked exception carrying only a message; no cause is chained.
 */
package com.quabevel.pro.user.api.exceptions;

/** Credentials that don't authenticate, or an account that may not log in. */
public class LoginException extends RuntimeException {

  public LoginException(String message) {
    super(message);
  }
}
