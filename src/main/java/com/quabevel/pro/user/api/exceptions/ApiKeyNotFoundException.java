/*
 * Unchecked exception, so callers need not declare it; it carries only a message.
 */
package com.quabevel.pro.user.api.exceptions;

/** An API key id that matches no key. */
public class ApiKeyNotFoundException extends RuntimeException {

  public ApiKeyNotFoundException(String message) {
    super(message);
  }
}
