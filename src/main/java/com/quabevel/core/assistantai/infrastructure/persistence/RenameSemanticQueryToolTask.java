package com.quabevel.core.assistantai.infrastructure.persistence;

import com.quabevel.core.encryption.api.Encryptor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites persisted chat tool calls from {@code run_semantic_query} to {@code execute_semantic_query}.
 *
 * <p>Tool parts are read from {@code assistant_ai_chat_message_part}, decrypted, and the tool name
 * (and a title still showing the old name) is updated before the payload is encrypted and stored
 * again.</p>
 */
public class RenameSemanticQueryToolTask implements CustomTaskChange {
    private static final Logger log = LoggerFactory.getLogger(RenameSemanticQueryToolTask.class);

    private static final String OLD_NAME = "run_semantic_query";
    private static final String NEW_NAME = "execute_semantic_query";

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
            // The cast means only a JDBC-backed Liquibase database is supported. Any other
            // connection fails, and the failure is wrapped below.
            Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            int renamed = 0;
            try (PreparedStatement select = connection.prepareStatement(SELECT_TOOL_PARTS);
                 PreparedStatement update = connection.prepareStatement(UPDATE_PART);
                 ResultSet rs = select.executeQuery()) {
                // Updates are only queued while the result set is read and run after it is
                // exhausted, so no row is written while the select is still open.
                while (rs.next()) {
                    if (renameRow(rs, update)) {
                        renamed++;
                    }
                }
                // The batch runs only if at least one row was queued. When nothing matched, no
                // statement is sent.
                if (renamed > 0) {
                    update.executeBatch();
                }
            }
            log.info("Renamed {} stored {} calls to {}.", renamed, OLD_NAME, NEW_NAME);
        } catch (Exception e) {
            // Any failure in any row, including one bad payload, aborts the whole change rather
            // than skipping that row.
            throw new CustomChangeException("Failed to rename stored run_semantic_query calls", e);
        }
    }

    private boolean renameRow(ResultSet rs, PreparedStatement update) throws Exception {
        byte[] stored = rs.getBytes("data");
        // A row with a null data column is left untouched and not counted.
        if (stored == null) {
            return false;
        }

        // The cast assumes the decrypted payload is a JSON object. Any other JSON shape throws and
        // fails the change.
        ObjectNode payload = (ObjectNode) objectMapper.readTree(Encryptor.decrypt(stored));
        if (!rename(payload)) {
            return false;
        }

        // Only changed payloads are re-encrypted and queued. Every other row keeps its stored
        // bytes.
        update.setBytes(PARAM_DATA, Encryptor.encrypt(objectMapper.writeValueAsBytes(payload)));
        update.setString(PARAM_MESSAGE_ID, rs.getString("message_id"));
        update.setInt(PARAM_SEQ, rs.getInt("seq"));
        update.addBatch();
        return true;
    }

    /**
     * Renames only persisted tool invocations whose tool name matches the old name.
     *
     * @param payload mutable tool-part payload
     * @return whether the payload was changed
     */
    boolean rename(ObjectNode payload) {
        // A missing or null name reads as the empty string, so it never matches and the payload is
        // left as is.
        if (!OLD_NAME.equals(payload.path("name").asText(""))) {
            return false;
        }
        payload.put("name", NEW_NAME);

        // The title is renamed only when it still shows the old name.
        if (OLD_NAME.equals(payload.path("title").asText(""))) {
            payload.put("title", NEW_NAME);
        }
        return true;
    }

    @Override
    public String getConfirmationMessage() {
        return "Stored %s calls renamed to %s.".formatted(OLD_NAME, NEW_NAME);
    }

    @Override
    public void setUp() {
        // No setup is required.
    }

    @Override
    public void setFileOpener(final ResourceAccessor resourceAccessor) {
        // No resources are needed.
    }

    @Override
    public ValidationErrors validate(final Database database) {
        return new ValidationErrors();
    }
}
