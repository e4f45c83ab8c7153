package com.quabevel.mcp.api;

/**
 * An error in how an MCP tool was called by its client - an unknown entity name, an invalid path, an
 * out-of-range argument. It is worded for the model to read, and is not a server failure, so we do
 * not log it as a server error.
 */
public class McpUserException extends RuntimeException {

  /**
   * The message reaches the model as the tool's error text, so word it for the caller.
   */
  public McpUserException(final String message) {
    super(message);
  }

  public McpUserException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
