/*
 * Writes each non-null value into an Arrow UTF-8 column as the UTF-8 bytes of its toString(), into
 * the VarCharVector stored by doSetArrowVector, which must be set before any value is written. An
 * optional original precision given at construction is passed on as column metadata.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.types.pojo.ArrowType;

/**
 * Performs transformation of values into Arrow UTF-8 string values.
 */
public class StringValueTransformer extends AbstractArrowValueTransformer {
    private VarCharVector vector;
    @Nullable
    private final Long originalPrecision;

    public StringValueTransformer() {
        this(null);
    }

    public StringValueTransformer(@Nullable final Long originalPrecision) {
        super(new ArrowType.Utf8());
        this.originalPrecision = originalPrecision;
    }

    @Override
    public void doSetArrowVector(final FieldVector vector) {
        this.vector = (VarCharVector) vector;
    }

    @Override
    protected void doSetNonNullValue(final int indexInVector, final Object value) {
        // setSafe grows the vector's buffers when needed, so values of any length can be written
        // at any index.
        vector.setSafe(indexInVector, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Map<String, String> getExtraColumnMetadata() {
        // Without a precision the column gets an empty metadata map rather than a key with a null
        // value.
        if (originalPrecision == null) {
            return Map.of();
        }
        return Map.of("originalPrecision", String.valueOf(originalPrecision));
    }
}
