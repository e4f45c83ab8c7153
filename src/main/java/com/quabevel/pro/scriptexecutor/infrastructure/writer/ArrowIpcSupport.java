/*
 * Turns a record schema into per-column Arrow value transformers and writes Arrow IPC messages to
 * a write channel. The schema header goes out first through writeHeader, as the Arrow IPC stream
 * format expects. Each filled vector root then goes out through writeBatch as one record batch
 * message. All members are static and keep no state between calls, so the caller owns the channel,
 * the root and the order of the calls.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.writer;

import com.quabevel.pro.dataio.api.RecordSchema;
import com.quabevel.pro.dataio.api.RecordSchemaColumn;
import com.quabevel.pro.dataio.api.RecordValueType;
import com.quabevel.pro.dataio.api.SourceDataType;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.AbstractArrowValueTransformer;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.BoolValueTransformer;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.DecimalValueTransformer;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.FloatValueTransformer;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.IntPrecision;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.IntValueTransformer;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.StringValueTransformer;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import lombok.val;

import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.VectorUnloader;
import org.apache.arrow.vector.ipc.WriteChannel;
import org.apache.arrow.vector.ipc.message.ArrowRecordBatch;
import org.apache.arrow.vector.ipc.message.IpcOption;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.Schema;

/**
 * Shared Arrow IPC encoding utilities.
 *
 * <p>
 * Owns value-transformer construction from {@link RecordSchema} and the serialization of
 * the schema header and record batches to a {@link WriteChannel}.
 */
final class ArrowIpcSupport {

    private ArrowIpcSupport() {
    }

    /** Builds one per-column value transformer for the given record schema. */
    static List<AbstractArrowValueTransformer> createValueTransformers(final RecordSchema recordSchema) {
        // Columns are mapped in schema order, so the returned list lines up index by index with
        // the record schema's columns, and an empty schema yields an empty list.
        return recordSchema.columns().stream().map(column -> {
            val type = column.valueType();
            // The column's value type decides the transformer: each integer width maps to a signed
            // or unsigned precision, and each float width maps to an Arrow floating-point
            // precision.
            return switch (type.type()) {
                case BOOL -> new BoolValueTransformer();
                // A string takes its length from the column's source data type, or null when the
                // column has none.
                case STRING -> new StringValueTransformer(sourceLength(column));
                case INT8 -> new IntValueTransformer(IntPrecision.SIGNED_BYTE);
                case UINT8 -> new IntValueTransformer(IntPrecision.UNSIGNED_BYTE);
                case INT16 -> new IntValueTransformer(IntPrecision.SIGNED_SMALLINT);
                case UINT16 -> new IntValueTransformer(IntPrecision.UNSIGNED_SMALLINT);
                case INT32 -> new IntValueTransformer(IntPrecision.SIGNED_INT);
                case UINT32 -> new IntValueTransformer(IntPrecision.UNSIGNED_INT);
                case INT64 -> new IntValueTransformer(IntPrecision.SIGNED_LONG);
                case UINT64 -> new IntValueTransformer(IntPrecision.UNSIGNED_LONG);
                case FLOAT16 -> new FloatValueTransformer(FloatingPointPrecision.HALF);
                case FLOAT32 -> new FloatValueTransformer(FloatingPointPrecision.SINGLE);
                case FLOAT64 -> new FloatValueTransformer(FloatingPointPrecision.DOUBLE);
                // A decimal carries the value type's own precision and scale, not anything from
                // the source type.
                case DECIMAL -> new DecimalValueTransformer(type.precision(), type.scale());
                // Any type not matched above falls back to a string transformer built without a
                // length.
                default -> new StringValueTransformer();
            };
        }).toList();
    }

    /**
     * Null when the column lacks a source data type; otherwise that type's precision is used as
     * the string length.
     */
    @Nullable
    private static Long sourceLength(final RecordSchemaColumn column) {
        val sourceDataType = column.sourceDataType();
        return sourceDataType == null ? null : sourceDataType.precision();
    }

    /** Writes the Arrow IPC schema header message. */
    static void writeHeader(final WriteChannel channel, final Schema schema)
            throws IOException {
        // Serializes the schema as one message with the default IPC options; call it once, before
        // any batch.
        MessageSerializer.serialize(channel, schema, IpcOption.DEFAULT);
    }

    /**
     * Writes one record batch. Unloads the root to an {@link ArrowRecordBatch} snapshot
     * serialized immediately, so the caller may reuse or clear the root right after.
     */
    static void writeBatch(final WriteChannel channel, final VectorSchemaRoot root) throws IOException {
        val unloader = new VectorUnloader(root);
        // Try-with-resources closes the batch once it has been serialized, which releases the
        // buffer references the unloader took on the root's vectors.
        try (val batch = unloader.getRecordBatch()) {
            MessageSerializer.serialize(channel, batch, IpcOption.DEFAULT);
        }
    }
}
