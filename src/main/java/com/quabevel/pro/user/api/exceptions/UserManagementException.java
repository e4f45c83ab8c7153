/*
 * Unchecked exception with a message only; nothing else records which rule was broken.
 */
package com.quabevel.pro.user.api.exceptions;

/** A user change the rules don't allow. */
public class UserManagementException extends RuntimeException {

  public UserManagementException(String message) {
    super(message);
  }
}
