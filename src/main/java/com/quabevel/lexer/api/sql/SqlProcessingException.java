/*
 * Unchecked parse failure; the two-argument form keeps the underlying cause for the stack trace.
 */
package com.quabevel.lexer.api.sql;

public class SqlProcessingException extends RuntimeException {
  public SqlProcessingException(String message) {
    super(message);
  }

  public SqlProcessingException(String message, Throwable cause) {
    super(message, cause);
  }
}
