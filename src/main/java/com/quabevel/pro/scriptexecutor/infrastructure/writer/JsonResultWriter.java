/*
 * Streams the result through Jackson's JsonGenerator in one pass: first the column names and
 * database types, then one array per row with a cell for every column index, then the limit flag.
 * writeValue picks the JSON form from the value's runtime class, so one column may mix numbers,
 * strings and nulls.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.writer;

import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderColumn;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Writes a result set as {@code {"result": {"columns": [{"name", "type"}], "data": [[...]], "limit_reached": b}}}.
 * Numbers and booleans keep their JSON types; everything else is written as text.
 */
public final class JsonResultWriter {
    /**
     * One factory serves every call, and each write creates its own generator from it.
     */
    private static final JsonFactory JSON = new JsonFactory();

    private JsonResultWriter() {
    }

    public static void write(final ProviderResultSet resultSet, final OutputStream out) throws IOException {
        // Closing the generator flushes it and, under Jackson's default settings, also closes out.
        try (JsonGenerator json = JSON.createGenerator(out)) {
            json.writeStartObject();
            json.writeObjectFieldStart("result");
            json.writeArrayFieldStart("columns");
            for (final ProviderColumn column : resultSet.getColumns()) {
                json.writeStartObject();
                json.writeStringField("name", column.getName());
                json.writeStringField("type", column.getType());
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeArrayFieldStart("data");
            for (final var row : resultSet.getData()) {
                json.writeStartArray();
                // Cells are read by index up to the column count, so every row yields exactly that
                // many cells.
                for (int column = 0; column < resultSet.getColumns().size(); column++) {
                    writeValue(json, row.getByIndex(column));
                }
                json.writeEndArray();
            }
            json.writeEndArray();
            json.writeBooleanField("limit_reached", resultSet.isLimitReached());
            json.writeEndObject();
            json.writeEndObject();
        }
    }

    private static void writeValue(final JsonGenerator json, final Object value) throws IOException {
        // The case null branch is needed, because a pattern switch on null otherwise throws
        // NullPointerException.
        switch (value) {
            case null -> json.writeNull();
            case Boolean b -> json.writeBoolean(b);
            case BigDecimal d -> json.writeNumber(d);
            case BigInteger i -> json.writeNumber(i);
            case Long l -> json.writeNumber(l);
            case Integer i -> json.writeNumber(i);
            case Short s -> json.writeNumber(s);
            case Byte b -> json.writeNumber(b);
            // NaN and infinities have no JSON number form.
            case Double d when Double.isFinite(d) -> json.writeNumber(d);
            case Float f when Float.isFinite(f) -> json.writeNumber(f);
            // Strings, dates, non-finite doubles and floats and any other object end up here, so
            // NaN is written as the string "NaN".
            default -> json.writeString(value.toString());
        }
    }
}
