/*
 * Unchecked exception; the clashing field, if named at all, is named only in its message.
 */
package com.quabevel.pro.user.api.exceptions;

/** A username or email that another user already has. */
public class UniqueConstraintsViolationException extends RuntimeException {

  public UniqueConstraintsViolationException(String message) {
    super(message);
  }
}
