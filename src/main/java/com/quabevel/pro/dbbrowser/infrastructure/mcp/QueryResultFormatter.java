/*
 * Turns a JSON query result stream into an MCP tool result. format reads the stream through
 * QueryResultReader, capped at maxBytes, and then picks a shape. No root and no cut gives a
 * success text. An object whose "result" object has columns or data, or which was cut, gives its
 * JSON plus a table preview. A top-level array is wrapped as {"rows": ...} with counts and a
 * preview. Any other value is returned as JSON, with truncation flags added when it was cut.
 */
package com.quabevel.pro.dbbrowser.infrastructure.mcp;

import com.quabevel.mcp.api.McpResults;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

/**
 * Holds no state of its own besides the two injected collaborators.
 */
@Singleton
class QueryResultFormatter {

    private static final String RESULT = "result";
    private static final String COLUMNS = "columns";
    private static final String DATA = "data";

    /**
     * Written to "truncated_by"; the byte limit is the only cut cause this class reports.
     */
    private static final String TRUNCATED_BY_BYTES = "bytes";

    private final ObjectMapper objectMapper;
    private final McpResults results;

    @Inject
    QueryResultFormatter(ObjectMapper objectMapper, McpResults results) {
        this.objectMapper = objectMapper;
        this.results = results;
    }

    /**
     * stoppedEarly can be true while the result is not marked truncated: the rows may have been
     * read in full and the limit hit only in later fields.
     */
    record FormattedResult(McpSchema.CallToolResult result, boolean stoppedEarly) {}

    FormattedResult format(InputStream input, int maxBytes) throws IOException {
        var read = QueryResultReader.read(objectMapper, input, maxBytes);
        return new FormattedResult(format(read), read.stoppedEarly());
    }

    private McpSchema.CallToolResult format(QueryResultReader.BoundedResult read) {
        var root = read.root();
        var truncated = read.truncated();
        // A null root that was not cut means the input held no JSON token at all.
        if (root == null && !truncated) {
            return results.text("Statement executed successfully. No result set returned.");
        }
        if (isExternalResult(root, truncated)) {
            return formatExternalResult((ObjectNode) root, truncated);
        }
        if (root != null && root.isArray()) {
            return formatRows((ArrayNode) root, truncated);
        }
        if (!truncated) {
            return results.json(root);
        }
        // A cut scalar, or a null root that was cut, is replaced by an empty object so the flags
        // have somewhere to go. For example, a null root that was cut yields
        // {"truncated":true,"truncated_by":"bytes"}.
        var cut = root instanceof ObjectNode object ? object : objectMapper.createObjectNode();
        putTruncation(cut);
        return results.json(cut);
    }

    private static boolean isExternalResult(@Nullable JsonNode root, boolean truncated) {
        // A cut input counts as external as long as "result" is an object, since the cut may have
        // come before columns or data were read.
        if (root == null || !root.path(RESULT).isObject()) return false;
        var result = root.get(RESULT);
        return result.has(COLUMNS) || result.has(DATA) || truncated;
    }

    private McpSchema.CallToolResult formatExternalResult(ObjectNode root, boolean truncated) {
        var result = (ObjectNode) root.get(RESULT);
        // A missing columns or data field is added as an empty array, so the returned JSON always
        // carries both.
        var columns = result.has(COLUMNS) ? result.get(COLUMNS) : result.putArray(COLUMNS);
        var data = result.has(DATA) ? (ArrayNode) result.get(DATA) : result.putArray(DATA);
        // The counts go on the outer object, beside "result", not inside it.
        putCounts(root, data.size(), truncated);
        return results.jsonWithPreview(root, externalMarkdown(columns, data, truncated));
    }

    /**
     * For 3 rows not cut this writes returned 3, total 3 and truncated false. If they were cut, it
     * writes returned 3, truncated true and truncated_by "bytes", with no total, since the full
     * count is unknown.
     */
    private static void putCounts(ObjectNode target, int returned, boolean truncated) {
        target.put("returned", returned);
        if (!truncated) {
            target.put("total", returned);
            target.put("truncated", false);
        } else {
            putTruncation(target);
        }
    }

    private static void putTruncation(ObjectNode target) {
        target.put("truncated", true);
        target.put("truncated_by", TRUNCATED_BY_BYTES);
    }

    private String externalMarkdown(JsonNode columns, ArrayNode rows, boolean truncated) {
        var names = new ArrayList<String>();
        // A column without a "name" gets an empty name.
        columns.forEach(column -> names.add(column.path("name").asText()));
        var cells = new ArrayList<List<String>>();
        for (var row : rows) {
            // Rows are read by position, one cell per column. A short row, or a row that is not an
            // array, gives null cells, and values past the last column are dropped.
            cells.add(IntStream.range(0, names.size())
                    .mapToObj(i -> cell(row.get(i)))
                    .toList());
        }
        return results.rowsPreview(names, cells, rowsCut(truncated));
    }

    private static McpResults.RowsCut rowsCut(boolean truncated) {
        return truncated ? McpResults.RowsCut.SIZE_LIMIT : McpResults.RowsCut.NONE;
    }

    private McpSchema.CallToolResult formatRows(ArrayNode rows, boolean truncated) {
        var structured = objectMapper.createObjectNode();
        structured.set("rows", rows);
        putCounts(structured, rows.size(), truncated);
        return results.jsonWithPreview(structured, rowsPreview(rows, rowsCut(truncated)));
    }

    private String rowsPreview(ArrayNode rows, McpResults.RowsCut cut) {
        // Only the first row decides: an empty list or an object first row is tabulated. The
        // columns are the union of all field names in first-seen order, so {"a":1},{"b":2} gives
        // columns [a, b] and cells [["1", null], [null, "2"]].
        if (rows.isEmpty() || rows.get(0).isObject()) {
            Set<String> columns = new LinkedHashSet<>();
            rows.forEach(row -> row.fieldNames().forEachRemaining(columns::add));
            var cells = new ArrayList<List<String>>();
            rows.forEach(row -> cells.add(columns.stream()
                    .map(column -> cell(row.get(column)))
                    .toList()));
            return results.rowsPreview(List.copyOf(columns), cells, cut);
        }
        // Rows that are not objects have no columns to tabulate; show them as raw JSON.
        var note = results.rowsCutNote(rows.size(), cut);
        // The note is appended after a blank line only when rowsCutNote returns non-blank text.
        return CommonStringUtils.isBlank(note) ? rows.toString() : rows + "\n\n" + note;
    }

    @Nullable
    private static String cell(@Nullable JsonNode value) {
        // An absent value and JSON null both become a null cell. Scalars give their plain text, so
        // strings have no quotes, and arrays or objects give compact JSON.
        if (value == null || value.isNull()) return null;
        return value.isValueNode() ? value.asText() : value.toString();
    }
}
