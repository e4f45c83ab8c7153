package com.quabevel.mcp.api;

import javax.annotation.Nullable;

/**
 * Result limits applied when query rows are read and sent back over MCP.
 *
 * @param maxBytes        cap on the serialized result size (default 1 MB).
 * @param defaultMaxRows  row limit when a call does not specify {@code max_rows} (default 1000).
 * @param maxAllowedRows  highest {@code max_rows} a caller may request.
 */
public record McpLimits(int maxBytes, int defaultMaxRows, int maxAllowedRows) {

  /** Default byte cap for execution result payloads. */
  public static final int DEFAULT_MAX_BYTES = 1_000_000;

  /** Default row limit. */
  public static final int DEFAULT_MAX_ROWS = 1_000;

  /** Default ceiling on a caller-supplied {@code max_rows}. */
  public static final int DEFAULT_MAX_ALLOWED_ROWS = 10_000;

  public static McpLimits defaults() {
    return new McpLimits(DEFAULT_MAX_BYTES, DEFAULT_MAX_ROWS, DEFAULT_MAX_ALLOWED_ROWS);
  }

  /**
   * The effective row limit for a call: an explicit {@code max_rows} (minimum 1) or the default.
   *
   * @param requested {@code max_rows} as supplied by the caller, or {@code null} to use the default.
   * @return the row limit to apply, never above {@link #maxAllowedRows()}.
   * @throws McpUserException if {@code requested} is above the allowed ceiling.
   */
  public int rowsFor(@Nullable final Integer requested) {
    if (requested == null) {
      return defaultMaxRows;
    }

    // Only a value above the ceiling throws; it is checked before the floor, so a negative request
    // never throws.
    if (requested > maxAllowedRows) {
      throw new McpUserException("Invalid arguments: 'max_rows': must be at most %d".formatted(maxAllowedRows));
    }

    // Zero or a negative request is raised to 1 rather than rejected, so max_rows=0 and
    // max_rows=-5 both give 1.
    return Math.max(1, requested);
  }
}
