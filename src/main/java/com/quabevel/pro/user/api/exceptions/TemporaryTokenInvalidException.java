/*
 * Unchecked exception carrying a message only; one type covers all three invalid-token cases.
 */
package com.quabevel.pro.user.api.exceptions;

/** A temporary token that is unknown, used or expired. */
public class TemporaryTokenInvalidException extends RuntimeException {

  public TemporaryTokenInvalidException(String message) {
    super(message);
  }
}
