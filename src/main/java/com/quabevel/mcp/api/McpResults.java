package com.quabevel.mcp.api;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;

/**
 * Builders for the {@code CallToolResult}s MCP tool methods return, so tools stay declarative and the
 * result shape ({@code structuredContent} plus a text view) is applied consistently.
 */
public interface McpResults {

  /**
   * Structured {@code structuredContent} plus a pretty-printed JSON text view for clients without
   * structured-content support.
   *
   * @param value structuredContent content; will be pretty-printed as the text view.
   * @return the {@code CallToolResult} for a tool method to return.
   */
  McpSchema.CallToolResult json(Object value);

  /**
   * Structured {@code structuredContent} plus a caller-supplied text view. For tools whose text reply
   * is a markdown preview while {@code structuredContent} carries the full JSON result.
   *
   * @param value structuredContent content.
   * @param preview the human/LLM-facing text view.
   * @return the {@code CallToolResult} for a tool method to return.
   */
  McpSchema.CallToolResult jsonWithPreview(Object value, String preview);

  /**
   * Plain text content.
   *
   * @param text the text to return.
   * @return the {@code CallToolResult} for a tool method to return.
   */
  McpSchema.CallToolResult text(String text);

  /**
   * Renders rows as a markdown table for sampling/preview display: headers, escaped cells, and a note
   * when {@code cut} is set. A zero-row read yields a note instead of a table; an empty render is
   * never returned.
   *
   * @param columns the column headers.
   * @param rows the sampled rows; may be empty.
   * @param cut what, if anything, bound the shown rows.
   * @return a markdown table, a size-limit note, or {@code "_No rows._"} when there are no rows and
   *     {@code cut} is not SIZE_LIMIT.
   */
  String rowsPreview(List<String> columns, List<List<String>> rows, RowsCut cut);

  /**
   * Closing note for a cut result set, worded after whatever forced the cut - the caller's row limit,
   * or the size cap. Standalone so tools that render the grid themselves produce wording that matches
   * {@link #rowsPreview}.
   *
   * @param shown number of rows displayed.
   * @param cut what shaped the result; {@link RowsCut#NONE} yields an empty note.
   * @return the closing note, or empty when {@code cut} is NONE.
   */
  String rowsCutNote(int shown, RowsCut cut);

  /** What, besides the called object itself, shaped a result set before it was returned. */
  enum RowsCut {
    /** Rows returned as read from the object; nothing trimmed them. */
    NONE,
    /** Row limit reached; more rows exist. */
    ROW_LIMIT,
    /** The result size cap was reached. */
    SIZE_LIMIT
  }
}
