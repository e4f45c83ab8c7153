/*
 * Each non-null value passes three checks in turn: it must be a Number, a Double or Float must be
 * finite, and after rounding it must fit the precision. A failed check writes null.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.arrow.vector.Decimal256Vector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;

/**
 * Writes numbers into an Arrow decimal column (128 bits up to precision 38, 256 bits above), rounded half
 * up to the column's scale. Numbers with more digits than the precision become nulls.
 */
public class DecimalValueTransformer extends AbstractArrowValueTransformer {
    private static final int MAX_DECIMAL128_PRECISION = 38;

    private final int precision;
    private final int scale;
    private FieldVector vector;

    public DecimalValueTransformer(final int precision, final int scale) {
        // Precision 38 gives a 128-bit type and 39 a 256-bit one. The vector set later must match,
        // because the write below picks the vector class by type.
        super(new ArrowType.Decimal(precision, scale, precision <= MAX_DECIMAL128_PRECISION ? 128 : 256));
        this.precision = precision;
        this.scale = scale;
    }

    @Override
    protected void doSetArrowVector(final FieldVector vector) {
        this.vector = vector;
    }

    @Override
    protected void doSetNonNullValue(final int indexInVector, final Object value) {
        if (!(value instanceof Number number)) {
            reportValueOfUnknownObjectTypeAndSetNull(indexInVector);
            return;
        }
        if ((number instanceof Double || number instanceof Float) && !Double.isFinite(number.doubleValue())) {
            reportValueOutOfRangeAndSetNull(indexInVector);
            return;
        }
        // Numbers that are not BigDecimal go through toString, so a double 0.1 becomes 0.1 rather
        // than its binary expansion. With precision 5 and scale 2, 123.456 rounds to 123.46 and is
        // written, while 1234.5 becomes 1234.50 with precision 6 and is written as null.
        final BigDecimal decimal = (number instanceof BigDecimal bigDecimal ? bigDecimal : new BigDecimal(number.toString()))
                .setScale(scale, RoundingMode.HALF_UP);
        if (decimal.precision() > precision) {
            reportValueOutOfRangeAndSetNull(indexInVector);
        } else if (vector instanceof DecimalVector decimalVector) {
            decimalVector.setSafe(indexInVector, decimal);
        } else {
            ((Decimal256Vector) vector).setSafe(indexInVector, decimal);
        }
    }
}
