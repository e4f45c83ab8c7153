package com.quabevel.core.assistantai.infrastructure.persistence;

import com.quabevel.core.encryption.api.Encryptor;
import com.quabevel.pro.id.api.IdGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names the data blocks of stored conversations in a one-time backfill.
 *
 * <p>Stored semantic query tool parts whose first data block header carries no {@code id} get a
 * freshly minted id. The block is declared in a {@code metadata.playbook.blocks[]} tree with its
 * title, sql, view and chart type, and the output is rewritten: the block becomes a
 * {@code query-result} fence holding a new header line, the block's remaining lines and a typed
 * footer.
 */
public class NameStoredDataBlocksTask implements CustomTaskChange {

    private static final Logger log = LoggerFactory.getLogger(NameStoredDataBlocksTask.class);

    private static final String SELECT_TOOL_PARTS =
            "SELECT message_id, seq, data FROM assistant_ai_chat_message_part WHERE type = 'tool'";
    private static final String UPDATE_PART =
            "UPDATE assistant_ai_chat_message_part SET data = ? WHERE message_id = ? AND seq = ?";

    private static final int PARAM_DATA = 1;
    private static final int PARAM_MESSAGE_ID = 2;
    private static final int PARAM_SEQ = 3;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private static final String DATA_OPEN = ":::data";
    private static final String DATA_CLOSE = ":::";
    private static final String HEADER_END = "--- header end ---";
    private static final String FOOTER_END = "--- footer end ---";
    private static final String CONNECTION_PREAMBLE = "**Connection:**";
    private static final String SQL_OPEN = "```sql";
    private static final String SQL_CLOSE = "```";

    /** The info string of the fence around a rewritten block. */
    private static final String QUERY_RESULT = "query-result";

    /** The numeric footer fields kept in the typed footer. */
    private static final List<String> COUNTS = List.of("totalRows", "durationMs");

    /** The boolean footer fields kept in the typed footer. */
    private static final List<String> FLAGS = List.of("dataTruncated", "tokenOverflow");

    /** The tool names whose output carries data blocks; anything else is left verbatim. */
    private static final List<String> SEMANTIC_QUERY_TOOLS =
            List.of("execute_semantic_query", "run_semantic_query");

    private final Supplier<String> ids;

    public NameStoredDataBlocksTask() {
        // The package-private constructor lets a caller supply any id sequence in place of this
        // default.
        this(((IdGenerator) () -> UUID.randomUUID().toString())::generateShort);
    }

    NameStoredDataBlocksTask(Supplier<String> ids) {
        this.ids = ids;
    }

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            int named = 0;
            try (PreparedStatement select = connection.prepareStatement(SELECT_TOOL_PARTS);
                    PreparedStatement update = connection.prepareStatement(UPDATE_PART);
                    ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    if (nameRow(rs, update)) {
                        named++;
                    }
                }
                if (named > 0) {
                    update.executeBatch();
                }
            }
            log.info("Named the data blocks of {} stored tool parts.", named);
        } catch (Exception e) {
            throw new CustomChangeException("Failed to name stored data blocks", e);
        }
    }

    private boolean nameRow(ResultSet rs, PreparedStatement update) throws Exception {
        String messageId = rs.getString("message_id");
        int seq = rs.getInt("seq");
        byte[] stored = rs.getBytes("data");
        if (stored == null) {
            return false;
        }

        ObjectNode payload;
        // Unlike the other tasks, decrypt, parse and rewrite failures skip just this row.
        // Encrypting the result below still fails the whole change.
        try {
            payload = (ObjectNode) JSON.readTree(Encryptor.decrypt(stored));
            if (!rewrite(payload)) {
                return false;
            }
        } catch (Exception e) {
            // A part that cannot be rewritten is left as it was and the migration carries on.
            log.warn("Left the stored tool part {}#{} as it was: it could not be rewritten.", messageId, seq, e);
            return false;
        }

        update.setBytes(PARAM_DATA, Encryptor.encrypt(JSON.writeValueAsBytes(payload)));
        update.setString(PARAM_MESSAGE_ID, messageId);
        update.setInt(PARAM_SEQ, seq);
        update.addBatch();
        return true;
    }

    /** Rewrites the payload's output into the fenced form and declares the block in metadata. */
    boolean rewrite(ObjectNode payload) {
        String name = payload.path("name").asText("");
        String output = payload.path("output").asText(null);
        if (!SEMANTIC_QUERY_TOOLS.contains(name) || output == null || !output.contains(DATA_OPEN)) {
            return false;
        }

        List<String> lines = lines(output);
        // Only the first block is considered. If its header is not a JSON object, the row is
        // skipped and later blocks are not tried.
        Block block = blockIn(lines);
        if (block == null) {
            return false;
        }
        // A header that already has an id is skipped, so a rewritten block is not named twice.
        if (block.header().has("id")) {
            return false;
        }

        // Stored metadata is read only for its chartType. It is replaced wholesale by the declared
        // object below, so {chartType:"bar", x:1} becomes {playbook, connection}.
        ObjectNode metadata = payload.get("metadata") instanceof ObjectNode object
                ? object
                : NODES.objectNode();

        // Two separate ids are drawn: this one names the block in the header and the query, and
        // the playbook gets its own.
        String id = ids.get();
        // The payload's non-blank title is used, otherwise the tool name.
        String title = orElse(text(payload.get("title")), name);

        ObjectNode playbook = NODES.objectNode();
        playbook.put("id", ids.get());
        playbook.put("kind", "BLOCK");
        playbook.put("title", title);
        // sqlIn and connectionIn search the whole output, not just the block.
        playbook.putArray("blocks")
                .add(query(id, title, sqlIn(lines), block.isChart(), chart(metadata)));

        ObjectNode declared = NODES.objectNode();
        declared.set("playbook", playbook);

        String connection = connectionIn(lines);
        if (connection != null) {
            declared.put("connection", connection);
        }

        // Lines before the opener are copied unchanged.
        ArrayList<String> out = new ArrayList<>(lines.subList(0, block.openAt()));
        // Content starts right after the header line, so the header-end marker stays inside the
        // fence. The old header line is replaced by the new one, and the ":::data" opener is
        // dropped.
        out.addAll(fenced(headerLine(id, block.header()), lines.subList(block.headerAt() + 1, block.closeAt())));
        // With no closing ":::", closeAt equals the line count, and closeAt + 1 would make subList
        // throw. The min gives an empty tail, and the fenced content runs to the end.
        out.addAll(lines.subList(Math.min(block.closeAt() + 1, lines.size()), lines.size()));

        payload.put("title", title);
        payload.put("output", String.join("\n", out));
        payload.set("metadata", declared);
        return true;
    }

    private static ObjectNode query(
            String id, String title, @Nullable String sql, boolean drawn, @Nullable ObjectNode chart) {
        ObjectNode block = NODES.objectNode();
        block.put("kind", "query");
        block.put("id", id);
        block.put("title", title);
        block.put("summary", "");
        block.put("sql", orEmpty(sql));
        block.put(
                "view",
                drawn ? "CHART" : "GRID");
        if (chart != null) {
            block.set("chart", chart);
        }
        return block;
    }

    /// The chart config built from the stored metadata's chart mark, or null without one.
    private static @Nullable ObjectNode chart(ObjectNode metadata) {
        // Reads the metadata.chartType field that MoveChartTypeToMetadataTask writes.
        String type = text(metadata.get("chartType"));
        if (type == null) {
            return null;
        }
        ObjectNode chart = NODES.objectNode();
        chart.put("type", type);
        return chart;
    }

    /** A block's header line and fenced content. */
    private record Block(int openAt, int headerAt, int closeAt, ObjectNode header) {

        /** True when the stored view was a chart. */
        boolean isChart() {
            return "chart"
                    .equals(header.path("spec")
                            .path("type")
                            .asText(""));
        }
    }

    private static @Nullable Block blockIn(List<String> lines) {
        // The bound guarantees the header-end line at open + 2 exists.
        for (int open = 0; open + 2 < lines.size(); open++) {
            if (DATA_OPEN.equals(lines.get(open)) && HEADER_END.equals(lines.get(open + 2))) {
                ObjectNode header = object(lines.get(open + 1));
                if (header == null) {
                    return null;
                }
                // The scan for ":::" starts after the header-end line.
                int close = open + 3;
                while (close < lines.size() && !DATA_CLOSE.equals(lines.get(close))) {
                    close++;
                }
                return new Block(open, open + 1, close, header);
            }
        }
        return null;
    }

    /**
     * Wraps the header and the block's remaining lines, with the footer typed, in a
     * {@code query-result} fence longer than any backtick run the content holds.
     */
    private static List<String> fenced(String header, List<String> rest) {
        ArrayList<String> content = new ArrayList<>();
        content.add(header);
        content.addAll(typedFooter(rest));

        int longest = 0;
        for (String line : content) {
            int run = 0;
            for (char c : line.toCharArray()) {
                // Any other character resets the run, so only consecutive backticks count.
                run = c == '`' ? run + 1 : 0;
                longest = Math.max(longest, run);
            }
        }
        // The fence is at least three backticks and one longer than any run inside. Content
        // holding ``` gets a fence of four.
        String fence = "`".repeat(Math.max(3, longest + 1));

        ArrayList<String> part = new ArrayList<>();
        part.add(fence + QUERY_RESULT);
        part.addAll(content);
        part.add(fence);
        return part;
    }

    /** A stored footer, rebuilt from its typed members; lines without a parseable footer stay as they are. */
    private static List<String> typedFooter(List<String> rest) {
        int end = rest.indexOf(FOOTER_END);
        // A result below 1 means either no footer-end marker (-1) or the marker on the first line
        // with no footer line above it.
        if (end < 1) {
            return rest;
        }
        // The footer is the line directly above the footer-end marker.
        ObjectNode stored = object(rest.get(end - 1));
        if (stored == null) {
            return rest;
        }

        // Only the counts and flags are kept; any other footer field is dropped.
        ObjectNode footer = NODES.objectNode();
        for (String name : COUNTS) {
            JsonNode value = stored.path(name);
            if (value.isNumber()) {
                // asLong truncates a fractional count, so 12.7 becomes 12.
                footer.put(name, value.asLong());
            } else if (value.isTextual() && value.asText().strip().matches("\\d+")) {
                // counts stored as digit strings are parsed into numbers
                footer.put(name, Long.parseLong(value.asText().strip()));
            }
        }
        for (String name : FLAGS) {
            JsonNode value = stored.path(name);
            // Booleans and the texts "true" and "false" are accepted. Other values, including the
            // number 1, are dropped.
            if (value.isBoolean() || "true".equals(value.asText()) || "false".equals(value.asText())) {
                footer.put(name, value.asBoolean());
            }
        }
        // The copy is needed because rest is a view of the immutable list built by lines(), and
        // set on it would throw.
        ArrayList<String> typed = new ArrayList<>(rest);
        typed.set(end - 1, footer.toString());
        return typed;
    }

    private static String headerLine(String id, ObjectNode stored) {
        // The new header names the block, marks its spec as a query and its state as answered.
        ObjectNode header = NODES.objectNode();
        header.put("id", id);
        header.put("spec", "QUERY");
        header.put("state", "ANSWERED");

        // A stored schema is kept, with its column types mapped.
        if (stored.get("schema") instanceof ArrayNode schema) {
            header.set("schema", typedSchema(schema));
        }
        try {
            return JSON.writeValueAsString(header);
        } catch (Exception e) {
            throw new IllegalStateException("A header built from a tree always serializes", e);
        }
    }

    /** A schema's columns, their types mapped by {@link #typeOf}. */
    private static ArrayNode typedSchema(ArrayNode schema) {
        ArrayNode typed = NODES.arrayNode();
        for (JsonNode column : schema) {
            typed.addObject()
                    .put("name", column.path("name").asText(""))
                    .put("type", typeOf(column.path("type").asText("")));
        }
        return typed;
    }

    /** Maps a stored column type onto the header's type names; unknown types become STRING. */
    private static String typeOf(String stored) {
        // Matching is exact and case-sensitive, so "integer" maps to STRING.
        return switch (stored) {
            case "INTEGER" -> "NUMBER";
            case "BOOL" -> "BOOLEAN";
            case "FLOAT", "DECIMAL", "DATE", "TIMESTAMP", "TIME" -> stored;
            default -> "STRING";
        };
    }

    /// The first non-blank connection name recorded on a connection preamble line.
    private static @Nullable String connectionIn(List<String> lines) {
        return lines.stream()
                .filter(line -> line.startsWith(CONNECTION_PREAMBLE))
                .map(line -> line.substring(CONNECTION_PREAMBLE.length()).strip())
                .filter(name -> !name.isBlank() && !"null".equals(name))
                .findFirst()
                .orElse(null);
    }

    /** The body of the first sql fence, or null when it is absent or blank. */
    private static @Nullable String sqlIn(List<String> lines) {
        // Only a line that is exactly "```sql" opens the fence. Without a closing fence, the body
        // runs to the end of the output.
        int open = lines.indexOf(SQL_OPEN);
        if (open < 0) {
            return null;
        }
        int close = open + 1;
        while (close < lines.size() && !SQL_CLOSE.equals(lines.get(close))) {
            close++;
        }
        String sql = String.join("\n", lines.subList(open + 1, close));
        return sql.isBlank() ? null : sql;
    }

    private static List<String> lines(String output) {
        return List.of(output.split("\n", -1));
    }

    private static @Nullable ObjectNode object(String line) {
        try {
            return JSON.readTree(line) instanceof ObjectNode object ? object : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static @Nullable String text(@Nullable JsonNode value) {
        // Containers, JSON null and blank values give null, while a number gives its text.
        return value == null || !value.isValueNode() || value.isNull() || value.asText().isBlank()
                ? null
                : value.asText();
    }

    private static String orEmpty(@Nullable String value) {
        return value == null ? "" : value;
    }

    private static String orElse(@Nullable String value, String otherwise) {
        return value == null ? otherwise : value;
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
        return "Stored data blocks named by their ids.";
    }
}
