/*
 * Unchecked exception carrying only the message that describes the failed check.
 */
package com.quabevel.pro.user.api.exceptions;

/** User data that fails validation. */
public class UserValidationException extends RuntimeException {

  public UserValidationException(String message) {
    super(message);
  }
}
