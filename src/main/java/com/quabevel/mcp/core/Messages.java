/*
 * Builds the text that MCP tools return to the model when arguments fail schema validation or
 * parsing, and the notes that appear under truncated row results.
 */
package com.quabevel.mcp.core;

import com.networknt.schema.Error;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Texts the MCP server returns to the model; the private constructor prevents instances.
 */
public final class Messages {

    private Messages() {}

    public static String schemaValidationFailed(final List<Error> errors) {
        // Each error is formatted by located and joined with "; ". For example, two errors give
        // "Invalid arguments: /a: msg1; /b: msg2", and an empty list gives "Invalid arguments: "
        // with nothing after it.
        return "Invalid arguments: " + errors.stream()
                .map(Messages::located)
                .collect(Collectors.joining("; "));
    }

    // an error below the root names where it is, e.g. "/max_rows: string found, integer expected"
    private static String located(final Error error) {
        final String location = String.valueOf(error.getInstanceLocation());
        // An empty location leaves the bare message, with no leading colon.
        return location.isEmpty() ? error.getMessage() : "%s: %s".formatted(location, error.getMessage());
    }

    public static String schemaParseFailed(final String reason) {
        return "Invalid arguments: not valid JSON: %s".formatted(reason);
    }

    public static String unexpectedValidationError(final String reason) {
        return "The arguments could not be validated: %s".formatted(reason);
    }

    public static String rowsShownMoreAvailable(final int shown) {
        // For shown = 50 this gives "_50 rows shown; more rows are available. Raise max_rows or
        // narrow the query._", italic in Markdown because of the surrounding underscores.
        return "_%d rows shown; more rows are available. Raise max_rows or narrow the query._".formatted(shown);
    }

    public static String rowsShownOverSizeLimit(final int shown) {
        // Used when rows were cut for size rather than by the row limit, so the advice is about
        // columns, not max_rows.
        return "_%d rows shown; the rest are over the result size limit. Select fewer or narrower columns._"
                .formatted(shown);
    }
}
