/*
 * Builds the CallToolResults tools return and the markdown previews of row sets. json pairs
 * structured content with a pretty-printed text view, falling back to String.valueOf when Jackson
 * cannot serialize the value. jsonWithPreview and text skip serialization entirely. rowsPreview
 * writes a header line, a separator and one escaped line per row, then appends rowsCutNote when
 * something cut the rows, so tools that render their own grid get the same closing wording.
 */
package com.quabevel.mcp.core;

import com.quabevel.mcp.api.McpResults;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema.CallToolResult;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** {@link McpResults} JSON-pretty-printing text plus structured content, with a toString fallback. */
@Singleton
public class McpResultsImpl implements McpResults {

  private static final Logger log = LoggerFactory.getLogger(McpResultsImpl.class);

  private final ObjectMapper objectMapper;

  @Inject
  public McpResultsImpl(final ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public CallToolResult json(final Object value) {
    return CallToolResult.builder()
        .structuredContent(value)
        .addTextContent(prettyPrint(value))
        .build();
  }

  @Override
  public CallToolResult jsonWithPreview(final Object value, final String preview) {
    return CallToolResult.builder()
        .structuredContent(value)
        .addTextContent(preview)
        .build();
  }

  @Override
  public CallToolResult text(final String text) {
    return CallToolResult.builder().addTextContent(text).build();
  }

  @Override
  public String rowsPreview(final List<String> columns, final List<List<String>> rows, final RowsCut cut) {
    // A ROW_LIMIT cut with zero rows also yields "_No rows._"; the SIZE_LIMIT text matches
    // rowsCutNote with shown 0.
    if (rows.isEmpty()) {
      // An empty grid still carries a note: either the first row was over the size cap, or there
      // were no rows at all.
      return cut == RowsCut.SIZE_LIMIT ?
          "_No rows shown: the first row is over the result size limit. Select fewer or narrower columns._" :
          "_No rows._";
    }

    final StringBuilder markdown = new StringBuilder();
    // Headers go in as given; only data cells pass through cell.
    tableRow(markdown, columns);
    // For three columns this yields "| --- | --- | --- |".
    markdown.append("|").append(" --- |".repeat(columns.size())).append("\n");

    for (final List<String> row : rows) {
      // A row is written with its own cell count, which is not checked against the number of
      // columns.
      tableRow(markdown, row.stream().map(McpResultsImpl::cell).toList());
    }

    if (cut != RowsCut.NONE) {
      // The blank line ends the table, so the note is not read as another row.
      markdown.append("\n").append(rowsCutNote(rows.size(), cut));
    }

    return markdown.toString();
  }

  @Override
  public String rowsCutNote(final int shown, final RowsCut cut) {
    return switch (cut) {
      case NONE -> "";
      case ROW_LIMIT -> Messages.rowsShownMoreAvailable(shown);
      // With zero rows shown, the note explains why rather than reporting a count of rows.
      case SIZE_LIMIT -> shown == 0 ?
          "_No rows shown: the first row is over the result size limit. Select fewer or narrower columns._" :
          Messages.rowsShownOverSizeLimit(shown);
    };
  }

  private static void tableRow(final StringBuilder markdown, final List<String> cells) {
    markdown.append("| ").append(String.join(" | ", cells)).append(" |\n");
  }

  /** Neutralizes markdown control characters so cell content can't break or inject formatting. */
  private static String cell(final String text) {
    // Null becomes empty, and a newline becomes a space because a line break would end the table
    // row; for example "a|b" is written as "a\|b".
    return Objects.requireNonNullElse(text, "")
        .replace("|", "\\|")
        .replace("\n", " ")
        .replace("`", "\\`")
        .replace("*", "\\*")
        .replace("_", "\\_")
        .replace("[", "\\[")
        .replace("]", "\\]");
  }

  private String prettyPrint(final Object value) {
    try {
      return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    } catch (final JsonProcessingException e) {
      log.warn("Unable to pretty-print MCP result as JSON; falling back to toString", e);
      return String.valueOf(value);
    }
  }
}
