/*
 * Unchecked exception made only through its two factories, which fix the message format.
 */
package com.quabevel.pro.user.api.exceptions;

/** A user id or username that matches no user. */
public class UserDoesNotExistException extends RuntimeException {

  /**
   * Private; for example userWithIdDoesNotExist("42") yields the message User with id '42' does
   * not exist.
   */
  private UserDoesNotExistException(String message) {
    super(message);
  }

  public static UserDoesNotExistException userWithIdDoesNotExist(String userId) {
    return new UserDoesNotExistException("User with id '%s' does not exist".formatted(userId));
  }

  public static UserDoesNotExistException userWithUsernameDoesNotExist(String username) {
    return new UserDoesNotExistException("User with username '%s' does not exist".formatted(username));
  }
}
