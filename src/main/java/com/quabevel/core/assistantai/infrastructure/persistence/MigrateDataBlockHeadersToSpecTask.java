/*
 * Rewrites the decrypted JSON payload of every stored tool message part so that data-block header
 * lines carrying view or viewType get a spec object instead. execute reads each tool row, and
 * convertRow decrypts its data column, rewrites the payload's output text through convertHeaders,
 * then re-encrypts it into an update keyed by message_id and seq. convertHeaders only touches the
 * line sitting between a :::data line and a header-end line; convertHeaderLine parses that line
 * and specOf builds the replacement spec. Rows with null data, no block opener or no change are
 * skipped, and the queued updates are sent as one batch after every row has been read.
 */
package com.quabevel.core.assistantai.infrastructure.persistence;

import com.quabevel.core.encryption.api.Encryptor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-time data migration moving stored data-block headers from the legacy {@code view} /
 * {@code viewType} fields onto the {@code spec} object.
 */
public class MigrateDataBlockHeadersToSpecTask implements CustomTaskChange {

    private static final Logger log = LoggerFactory.getLogger(MigrateDataBlockHeadersToSpecTask.class);

    private static final String BLOCK_OPEN = ":::data";
    private static final String HEADER_END = "--- header end ---";

    private static final String FIELD_VIEW = "view";
    private static final String FIELD_VIEW_TYPE = "viewType";
    private static final String FIELD_SPEC = "spec";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_CHART_TYPE = "chartType";

    private static final String VIEW_CHART = "chart";
    private static final String TYPE_GRID = "grid";

    /**
     * Only these lowercase names reach spec.chartType; a viewType outside the list gives a chart
     * spec with no chartType.
     */
    private static final List<String> CHART_TYPES =
            List.of("bar", "line", "scatter", "pie", "candlestick", "boxplot", "treemap");

    private static final String SELECT_TOOL_PARTS =
            "SELECT message_id, seq, data FROM assistant_ai_chat_message_part WHERE type = 'tool'";
    private static final String UPDATE_PART =
            "UPDATE assistant_ai_chat_message_part SET data = ? WHERE message_id = ? AND seq = ?";
    /**
     * Parameter positions in UPDATE_PART: the new data first, then the two key columns.
     */
    private static final int PARAM_DATA = 1;
    private static final int PARAM_MESSAGE_ID = 2;
    private static final int PARAM_SEQ = 3;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            // Liquibase's connection is unwrapped to use plain JDBC statements; the cast holds
            // only for a JDBC-backed database.
            Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            int converted = 0;
            try (PreparedStatement select = connection.prepareStatement(SELECT_TOOL_PARTS);
                    PreparedStatement update = connection.prepareStatement(UPDATE_PART);
                    ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    if (convertRow(rs, update)) {
                        converted++;
                    }
                }
                // Updates are only queued while the result set is open and are sent once here;
                // with nothing queued the batch call is skipped.
                if (converted > 0) {
                    update.executeBatch();
                }
            }
            log.info("Converted {} stored data blocks to the spec header.", converted);
        } catch (Exception e) {
            // Any failure, including one row that cannot be decrypted or parsed, aborts the whole
            // change with its cause attached.
            throw new CustomChangeException("Failed to convert stored data block headers", e);
        }
    }

    private boolean convertRow(ResultSet rs, PreparedStatement update) throws Exception {
        byte[] stored = rs.getBytes("data");
        if (stored == null) {
            return false;
        }

        // If the decrypted payload is not a JSON object, the cast throws, and execute's catch ends
        // the migration.
        ObjectNode payload = (ObjectNode) objectMapper.readTree(Encryptor.decrypt(stored));
        String output = payload.path("output").asText(null);
        if (output == null || !output.contains(BLOCK_OPEN)) {
            return false;
        }

        String converted = convertHeaders(output);
        // Equal text means no header had view or viewType, so nothing is queued and the row is not
        // counted.
        if (converted.equals(output)) {
            return false;
        }

        payload.put("output", converted);
        update.setBytes(PARAM_DATA, Encryptor.encrypt(objectMapper.writeValueAsBytes(payload)));
        update.setString(PARAM_MESSAGE_ID, rs.getString("message_id"));
        update.setInt(PARAM_SEQ, rs.getInt("seq"));
        update.addBatch();
        return true;
    }

    /** Rewrites every well-formed block header in the text; all other lines are copied verbatim. */
    String convertHeaders(String output) {
        // A limit of -1 keeps trailing empty strings, so a final newline survives the rejoin:
        // "a\n" splits into "a" and "" and rejoins to "a\n".
        String[] lines = output.split("\n", -1);
        StringBuilder result = new StringBuilder(output.length());
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A header is recognised only as the single line directly between an exact :::data
            // line and an exact header-end line; a trailing space or carriage return on either
            // line stops the match.
            boolean isHeaderLine =
                    i > 0 && BLOCK_OPEN.equals(lines[i - 1])
                            && i + 1 < lines.length && HEADER_END.equals(lines[i + 1]);
            result.append(isHeaderLine ? convertHeaderLine(line) : line);
            if (i < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }

    private String convertHeaderLine(String line) {
        try {
            JsonNode header = objectMapper.readTree(line);
            // Non-object headers and headers lacking both legacy fields come back as the original
            // string, keeping their formatting.
            if (!header.isObject() || (!header.has(FIELD_VIEW) && !header.has(FIELD_VIEW_TYPE))) {
                return line;
            }

            ObjectNode node = (ObjectNode) header;
            // asText(null) gives null for a missing field; a non-text value such as a number gives
            // its text form.
            String view = node.path(FIELD_VIEW).asText(null);
            String viewType = node.path(FIELD_VIEW_TYPE).asText(null);

            // Both legacy fields are removed before spec is set, and any existing spec is
            // replaced.
            node.remove(List.of(FIELD_VIEW, FIELD_VIEW_TYPE));
            node.set(FIELD_SPEC, specOf(view, viewType));
            return objectMapper.writeValueAsString(node);
        } catch (Exception e) {
            // A malformed header is logged and kept as it was, so it fails neither the row nor the
            // migration.
            log.warn("Left an unparseable data block header untouched.", e);
            return line;
        }
    }

    /** Any view other than a chart migrates to the grid spec. */
    private ObjectNode specOf(String view, String viewType) {
        ObjectNode spec = objectMapper.createObjectNode();
        // Example: view "table" with viewType "bar" still gives {"type":"grid"}, because viewType
        // is read only for a chart view.
        if (!VIEW_CHART.equals(view)) {
            return spec.put(FIELD_TYPE, TYPE_GRID);
        }

        spec.put(FIELD_TYPE, VIEW_CHART);
        // Example: view "chart" with viewType "Bar" gives {"type":"chart","chartType":"bar"};
        // viewType "area" gives just {"type":"chart"}.
        if (viewType != null && CHART_TYPES.contains(viewType.toLowerCase(Locale.ENGLISH))) {
            spec.put(FIELD_CHART_TYPE, viewType.toLowerCase(Locale.ENGLISH));
        }
        return spec;
    }

    @Override
    public ValidationErrors validate(Database database) {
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
        return "Stored data block headers converted to the spec object.";
    }
}
