/*
 * Parses a JSON query result under a byte limit, building the tree as it goes so that whatever was
 * parsed before the input ran out is kept. A root array is read one row at a time. A root object
 * is read field by field, and inside it only the "data" array of a "result" object is read row by
 * row. Any other value is read whole. A parse failure once the limit is reached is reported as a
 * cut result instead of being thrown. Each instance parses one stream and keeps its progress in
 * root and rowsRead.
 */
package com.quabevel.pro.dbbrowser.infrastructure.mcp;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonEOFException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteStreams;
import com.google.common.io.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * Instances are made only inside read and are used once.
 */
final class QueryResultReader {

    private static final String RESULT_FIELD = "result";
    private static final String DATA_FIELD = "data";

    private final ObjectMapper objectMapper;
    private final ObjectReader treeReader;
    private final JsonParser parser;
    private final CountingInputStream counted;
    private final int maxBytes;

    /**
     * Assigned before any children are read, so a partial tree survives an exception thrown while
     * reading them.
     */
    @Nullable
    private JsonNode root;
    /**
     * Set when any streamed rows array reaches its closing bracket, whether it is the root array
     * or a "data" array.
     */
    private boolean rowsRead;

    /**
     * truncated means no rows array was finished; stoppedEarly means parsing failed at the byte
     * limit.
     */
    record BoundedResult(@Nullable JsonNode root, boolean truncated, boolean stoppedEarly) {}

    private QueryResultReader(
            ObjectMapper objectMapper, JsonParser parser, CountingInputStream counted, int maxBytes) {
        this.objectMapper = objectMapper;
        this.treeReader = exactNumbers(objectMapper);
        this.parser = parser;
        this.counted = counted;
        this.maxBytes = maxBytes;
    }

    /**
     * Floats become BigDecimal with trailing zeros kept, so 1.50 stays 1.50 instead of turning
     * into a double.
     */
    static ObjectReader exactNumbers(ObjectMapper objectMapper) {
        return objectMapper
                .reader()
                .with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .without(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES);
    }

    static BoundedResult read(ObjectMapper objectMapper, InputStream input, int maxBytes) throws IOException {
        // The limit wraps the counter, so the count shows how many bytes the parser pulled, up to
        // maxBytes.
        var counted = new CountingInputStream(input);
        try (var parser = objectMapper.createParser(ByteStreams.limit(counted, maxBytes))) {
            return new QueryResultReader(objectMapper, parser, counted, maxBytes).read();
        }
    }

    private BoundedResult read() throws IOException {
        try {
            readRoot();
        } catch (IOException e) {
            // A failure before the byte limit is a real error; at the limit the input was cut off.
            if (counted.getCount() < maxBytes) {
                throw e;
            }
            // If a rows array was finished before the cut, only later fields were lost, so the
            // result is not marked truncated.
            return new BoundedResult(root, !rowsRead, true);
        }
        return new BoundedResult(root, false, false);
    }

    private void readRoot() throws IOException {
        var token = parser.nextToken();
        // Empty input leaves root null.
        if (token == null) {
            return;
        }
        if (token == JsonToken.START_ARRAY) {
            var rows = objectMapper.createArrayNode();
            root = rows;
            readRows(rows);
        } else if (token == JsonToken.START_OBJECT) {
            var envelope = objectMapper.createObjectNode();
            root = envelope;
            readEnvelope(envelope);
        } else {
            root = treeReader.readTree(parser);
        }
    }

    private void readEnvelope(ObjectNode envelope) throws IOException {
        // The loop runs until a token that is not a field name, normally the object's closing
        // brace.
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            var name = parser.currentName();
            var value = parser.nextToken();
            // Only an object-valued "result" is read field by field; any other "result" value is
            // stored whole.
            if (RESULT_FIELD.equals(name) && value == JsonToken.START_OBJECT) {
                readResult(envelope.putObject(name));
            } else {
                envelope.set(name, treeReader.readTree(parser));
            }
        }
    }

    private void readResult(ObjectNode result) throws IOException {
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            var name = parser.currentName();
            var value = parser.nextToken();
            // Only "data" is read row by row, so a "columns" value cut midway is lost entirely.
            if (DATA_FIELD.equals(name) && value == JsonToken.START_ARRAY) {
                readRows(result.putArray(name));
            } else {
                result.set(name, treeReader.readTree(parser));
            }
        }
    }

    private void readRows(ArrayNode rows) throws IOException {
        var token = parser.nextToken();
        while (token != JsonToken.END_ARRAY) {
            // The end of the stream inside the rows is raised as JsonEOFException, so read()
            // handles it like any other parse failure.
            if (token == null) {
                throw new JsonEOFException(
                        parser, null, "Unexpected end of the result stream inside the rows");
            }
            // Each row is read whole, so a row cut midway is dropped and the rows before it are
            // kept.
            rows.add((JsonNode) treeReader.readTree(parser));
            token = parser.nextToken();
        }
        rowsRead = true;
    }
}
