/*
 * Infers one Arrow type per column from the Java classes of its values, lets ArrowIpcSupport
 * create a value transformer per column and builds nullable fields from them. write then sends the
 * schema header, fills every vector through transformers bound to the root's vectors, and writes
 * all rows as one batch followed by the end marker. The whole result is held in memory.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.writer;

import com.quabevel.pro.dataio.api.CanonicalColumnType;
import com.quabevel.pro.dataio.api.RecordSchema;
import com.quabevel.pro.dataio.api.RecordSchemaColumn;
import com.quabevel.pro.dataio.api.RecordValueType;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderColumn;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.AbstractArrowValueTransformer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.ipc.WriteChannel;
import org.apache.arrow.vector.ipc.message.IpcOption;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;

/**
 * Writes a result set as an Arrow IPC stream: the schema, one record batch and the end-of-stream marker.
 * Column types follow the values the driver returned; each field carries the database type name as "type"
 * metadata, and the schema says whether rows were left unread ("limitReached").
 */
public final class ArrowResultWriter {
    /**
     * A decimal column that needs more digits than this is written as text instead.
     */
    private static final int MAX_DECIMAL_PRECISION = 76;

    private ArrowResultWriter() {
    }

    public static void write(final ProviderResultSet resultSet, final OutputStream out) throws IOException {
        final List<AbstractArrowValueTransformer> transformers =
                ArrowIpcSupport.createValueTransformers(recordSchema(resultSet));
        final List<Field> fields = new ArrayList<>();
        // recordSchema has one column per result column, and this loop relies on the i-th
        // transformer belonging to the i-th result column.
        for (int i = 0; i < transformers.size(); i++) {
            final ProviderColumn column = resultSet.getColumns().get(i);
            // Copied into a new map so the "type" entry can be added; a transformer entry also
            // named "type" is overwritten.
            final Map<String, String> metadata = new HashMap<>(transformers.get(i).getExtraColumnMetadata());
            metadata.put("type", column.getType());
            fields.add(new Field(column.getName(),
                    new FieldType(true, transformers.get(i).getArrowType(), null, metadata), null));
        }
        // Stored as the text "true" or "false" in the schema metadata.
        final Schema schema = new Schema(fields, Map.of("limitReached", String.valueOf(resultSet.isLimitReached())));
        final var rows = resultSet.getData();
        // Resources close in reverse order, so the root frees its vectors before the allocator
        // closes.
        try (BufferAllocator allocator = new RootAllocator();
             VectorSchemaRoot root = VectorSchemaRoot.create(schema, allocator)) {
            // The channel wraps out but is never closed here, so closing out is left to the
            // caller.
            final WriteChannel channel = new WriteChannel(Channels.newChannel(out));
            ArrowIpcSupport.writeHeader(channel, schema);
            // Buffers are allocated, and each transformer is bound to its vector, before the first
            // setValue.
            root.allocateNew();
            for (int column = 0; column < transformers.size(); column++) {
                transformers.get(column).setArrowVector(root.getVector(column));
            }
            for (int row = 0; row < rows.size(); row++) {
                for (int column = 0; column < transformers.size(); column++) {
                    transformers.get(column).setValue(row, rows.get(row).getByIndex(column));
                }
            }
            // Set after filling, so the batch reports every row written.
            root.setRowCount(rows.size());
            // An empty result writes only the schema and the end marker, with no empty batch.
            if (!rows.isEmpty()) {
                ArrowIpcSupport.writeBatch(channel, root);
            }
            ArrowStreamWriter.writeEndOfStream(channel, IpcOption.DEFAULT);
        }
    }

    /**
     * A column whose non-null values are all of one Java type gets the matching Arrow type; a column of
     * mixed types, of other types or of nulls only is written as text.
     */
    static RecordSchema recordSchema(final ProviderResultSet resultSet) {
        final List<RecordSchemaColumn> columns = new ArrayList<>();
        for (int column = 0; column < resultSet.getColumns().size(); column++) {
            final int index = column;
            final List<Object> values = resultSet.getData().stream()
                    .map(row -> row.getByIndex(index))
                    .filter(Objects::nonNull)
                    .toList();
            columns.add(new RecordSchemaColumn(valueType(values), null));
        }
        return new RecordSchema(columns);
    }

    private static RecordValueType valueType(final List<Object> values) {
        // Nulls were filtered out earlier, so a column of nulls only arrives empty; Integer 1 and
        // Long 2 in one column are two classes and give STRING.
        if (values.isEmpty() || values.stream().map(Object::getClass).distinct().count() > 1) {
            return new RecordValueType(CanonicalColumnType.STRING, 0, 0);
        }
        final Object first = values.get(0);
        if (first instanceof BigDecimal) {
            // Negative scales count as 0 for the scale but add to the integer digits: 12.5
            // (precision 3, scale 1), 0.003 (1, 3) and 1E+3 (1, -3) give scale 3, integer digits
            // max(2, 0, 4) = 4 and DECIMAL(7, 3).
            final int scale = values.stream().mapToInt(v -> Math.max(0, ((BigDecimal) v).scale())).max().orElse(0);
            final int integerDigits = values.stream()
                    .mapToInt(v -> Math.max(0, ((BigDecimal) v).precision() - ((BigDecimal) v).scale()))
                    .max().orElse(0);
            final int precision = Math.max(1, integerDigits + scale);
            return precision > MAX_DECIMAL_PRECISION
                    ? new RecordValueType(CanonicalColumnType.STRING, 0, 0)
                    : new RecordValueType(CanonicalColumnType.DECIMAL, precision, scale);
        }
        // Every value shares the first one's class here, so matching on the first one types the
        // whole column.
        final CanonicalColumnType type = switch (first) {
            case Boolean b -> CanonicalColumnType.BOOL;
            case Byte b -> CanonicalColumnType.INT8;
            case Short s -> CanonicalColumnType.INT16;
            case Integer i -> CanonicalColumnType.INT32;
            case Long l -> CanonicalColumnType.INT64;
            // BigIntegers become UINT64 only if every value is non-negative and fits in 64 bits;
            // 2^64-1 has bitLength 64 and fits, while -1 or 2^64 turns the column into text.
            case BigInteger b -> values.stream()
                    .allMatch(v -> ((BigInteger) v).signum() >= 0 && ((BigInteger) v).bitLength() <= 64)
                    ? CanonicalColumnType.UINT64 : CanonicalColumnType.STRING;
            case Float f -> CanonicalColumnType.FLOAT32;
            case Double d -> CanonicalColumnType.FLOAT64;
            default -> CanonicalColumnType.STRING;
        };
        return new RecordValueType(type, 0, 0);
    }
}
