/*
 * Unchecked exception; the two-argument constructor keeps the underlying failure as the cause, so
 * it shows in stack traces.
 */
package com.quabevel.pro.user.api.exceptions;

/** A user store read or write that failed. */
public class PersistenceException extends RuntimeException {

  public PersistenceException(String message) {
    super(message);
  }

  public PersistenceException(String message, Throwable cause) {
    super(message, cause);
  }
}
