/*
 * Moves the chart mark out of stored data-block headers into the tool part's metadata. execute
 * walks every tool row and batches one update per changed row; moveRow decrypts the payload,
 * passes its output to stripHeaders together with a collector for marks, and writes back only when
 * at least one mark was collected. stripHeaders rewrites just the line between a :::data line and
 * a header-end line, and stripHeaderLine removes spec.chartType from it, reporting the mark when
 * it is non-blank. The first reported mark becomes metadata.chartType; later marks are removed
 * from their headers but not kept.
 */
package com.quabevel.core.assistantai.infrastructure.persistence;

import com.quabevel.core.encryption.api.Encryptor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.function.Consumer;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-time data migration for stored conversations, carrying chart marks out of block headers and
 * into the tool part's metadata.
 *
 * <p>Block headers once carried the chart mark inline ({@code spec.chartType}). Every stored block
 * with that shape is rewritten here: the field leaves the header and the first mark found is set
 * as {@code metadata.chartType} on the stored payload.
 */
public class MoveChartTypeToMetadataTask implements CustomTaskChange {

    private static final Logger log = LoggerFactory.getLogger(MoveChartTypeToMetadataTask.class);

    private static final String BLOCK_OPEN = ":::data";
    private static final String HEADER_END = "--- header end ---";

    private static final String FIELD_SPEC = "spec";
    private static final String FIELD_CHART_TYPE = "chartType";
    private static final String FIELD_OUTPUT = "output";
    private static final String FIELD_METADATA = "metadata";

    private static final String SELECT_TOOL_PARTS =
            "SELECT message_id, seq, data FROM assistant_ai_chat_message_part WHERE type = 'tool'";
    private static final String UPDATE_PART =
            "UPDATE assistant_ai_chat_message_part SET data = ? WHERE message_id = ? AND seq = ?";
    private static final int PARAM_DATA = 1;
    private static final int PARAM_MESSAGE_ID = 2;
    private static final int PARAM_SEQ = 3;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            // The cast to JdbcConnection assumes Liquibase runs against a JDBC database.
            Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            int moved = 0;
            try (PreparedStatement select = connection.prepareStatement(SELECT_TOOL_PARTS);
                    PreparedStatement update = connection.prepareStatement(UPDATE_PART);
                    ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    if (moveRow(rs, update)) {
                        moved++;
                    }
                }
                // All queued updates go out in one batch after the result set is drained; with
                // none queued the call is skipped.
                if (moved > 0) {
                    update.executeBatch();
                }
            }
            log.info("Moved chartType onto view metadata for {} stored data blocks.", moved);
        } catch (Exception e) {
            // A single failing row, such as one that cannot be decrypted, rolls the whole change
            // into this exception.
            throw new CustomChangeException("Failed to move chartType onto view metadata", e);
        }
    }

    private boolean moveRow(ResultSet rs, PreparedStatement update) throws Exception {
        byte[] stored = rs.getBytes("data");
        if (stored == null) {
            return false;
        }

        // A payload that is not a JSON object makes the cast throw, which ends the migration.
        ObjectNode payload = (ObjectNode) objectMapper.readTree(Encryptor.decrypt(stored));
        String output = payload.path(FIELD_OUTPUT).asText(null);
        if (output == null || !output.contains(BLOCK_OPEN)) {
            return false;
        }

        // Capacity one fits a single marked block; the list still grows when several headers carry
        // a mark.
        ArrayList<String> marks = new ArrayList<>(1);
        String stripped = stripHeaders(output, marks::add);
        // A header whose chartType was null or blank loses that field in the stripped text, but
        // with no mark collected the row is not written, so the stored header keeps it.
        if (marks.isEmpty()) {
            return false;
        }

        payload.put(FIELD_OUTPUT, stripped);
        // Only the first mark is kept, and it overwrites any chartType the metadata already had.
        metadataOf(payload).put(FIELD_CHART_TYPE, marks.get(0));
        update.setBytes(PARAM_DATA, Encryptor.encrypt(objectMapper.writeValueAsBytes(payload)));
        update.setString(PARAM_MESSAGE_ID, rs.getString("message_id"));
        update.setInt(PARAM_SEQ, rs.getInt("seq"));
        update.addBatch();
        return true;
    }

    private static ObjectNode metadataOf(ObjectNode payload) {
        JsonNode existing = payload.get(FIELD_METADATA);
        // An existing metadata object is reused; when metadata is missing or not an object, such
        // as a string, putObject replaces it with a new empty object.
        if (existing instanceof ObjectNode metadata) {
            return metadata;
        }
        return payload.putObject(FIELD_METADATA);
    }

    /** Removes every well-formed block header's chart mark; all other lines are copied verbatim. */
    String stripHeaders(String output, Consumer<String> onMark) {
        // The -1 limit keeps trailing empty lines, so a final newline is restored when the lines
        // are rejoined.
        String[] lines = output.split("\n", -1);
        StringBuilder result = new StringBuilder(output.length());
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Only the line directly between an exact :::data line and an exact header-end line
            // counts as a header.
            boolean isHeaderLine =
                    i > 0 && BLOCK_OPEN.equals(lines[i - 1])
                            && i + 1 < lines.length && HEADER_END.equals(lines[i + 1]);
            result.append(isHeaderLine ? stripHeaderLine(line, onMark) : line);
            if (i < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }

    private String stripHeaderLine(String line, Consumer<String> onMark) {
        try {
            JsonNode header = objectMapper.readTree(line);
            if (!header.isObject()) {
                return line;
            }

            JsonNode spec = header.get(FIELD_SPEC);
            // Headers whose spec is absent, not an object, or without chartType come back as the
            // original string, keeping their formatting.
            if (!(spec instanceof ObjectNode specNode) || !specNode.has(FIELD_CHART_TYPE)) {
                return line;
            }

            // A number is reported as its text form, while a JSON null gives null and is not
            // reported.
            String mark = specNode.path(FIELD_CHART_TYPE).asText(null);
            specNode.remove(FIELD_CHART_TYPE);
            if (mark != null && !mark.isBlank()) {
                onMark.accept(mark);
            }
            // spec was changed in place, so serializing header writes the header without
            // chartType, in compact form.
            return objectMapper.writeValueAsString(header);
        } catch (Exception e) {
            // An unparseable header is logged and left as it was, so neither the row nor the
            // migration fails.
            log.warn("Left an unparseable data block header untouched.", e);
            return line;
        }
    }

    @Override
    public ValidationErrors validate(Database database) {
        // No preconditions are checked before execute runs.
        return new ValidationErrors();
    }

    @Override
    public void setUp() {
        // no-op
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
        // no-op
    }

    @Override
    public String getConfirmationMessage() {
        return "Stored chart marks moved onto view metadata.";
    }
}
