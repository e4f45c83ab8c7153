/*
 * Turns one cell value into a BigInteger, checks it against the column's IntPrecision and writes
 * its low bits into the vector, cast to the class that matches the precision. doSetArrowVector
 * must run before any doSetNonNullValue, because the latter casts the stored vector. Fractions,
 * numbers out of range and unsupported types each end in a null through the base class's report
 * methods.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.arrow.vector.BaseFixedWidthVector;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.SmallIntVector;
import org.apache.arrow.vector.TinyIntVector;
import org.apache.arrow.vector.UInt1Vector;
import org.apache.arrow.vector.UInt2Vector;
import org.apache.arrow.vector.UInt4Vector;
import org.apache.arrow.vector.UInt8Vector;
import org.apache.arrow.vector.types.pojo.ArrowType;

/**
 * Writes whole numbers into an Arrow integer column of the given width. Numbers outside the width's range,
 * and numbers with a fraction, become nulls.
 */
public class IntValueTransformer extends AbstractArrowValueTransformer {
    private final IntPrecision precision;
    /**
     * Kept as the common base class and cast per precision when a value is written; a vector of
     * another class than the precision expects fails with ClassCastException on the first value.
     */
    private BaseFixedWidthVector vector;

    public IntValueTransformer(final IntPrecision precision) {
        super(new ArrowType.Int(precision.getBitWidth(), precision.isSigned()));
        this.precision = precision;
    }

    @Override
    protected void doSetArrowVector(final FieldVector vector) {
        this.vector = (BaseFixedWidthVector) vector;
    }

    @Override
    protected void doSetNonNullValue(final int indexInVector, final Object value) {
        final BigInteger number;
        if (value instanceof BigInteger bigInteger) {
            number = bigInteger;
        } else if (value instanceof BigDecimal decimal) {
            try {
                // The exact conversion accepts trailing zeros, so 3.00 becomes 3, but 2.5 throws
                // and the cell becomes null.
                number = decimal.toBigIntegerExact();
            } catch (ArithmeticException e) {
                reportValueOutOfRangeAndSetNull(indexInVector);
                return;
            }
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Only these four boxed types are widened through long; Double, Float and every other
            // type fall to the unknown-type branch.
            number = BigInteger.valueOf(((Number) value).longValue());
        } else {
            reportValueOfUnknownObjectTypeAndSetNull(indexInVector);
            return;
        }
        // The range is checked before the casts below, so the int and long narrowings keep every
        // bit the vector stores.
        if (!precision.holds(number)) {
            reportValueOutOfRangeAndSetNull(indexInVector);
            return;
        }
        // Unsigned vectors store the low bits, so 255 goes into a byte and 2^64-1 into a long unchanged.
        final long bits = number.longValue();
        switch (precision) {
            case SIGNED_BYTE -> ((TinyIntVector) vector).setSafe(indexInVector, (int) bits);
            case UNSIGNED_BYTE -> ((UInt1Vector) vector).setSafe(indexInVector, (int) bits);
            case SIGNED_SMALLINT -> ((SmallIntVector) vector).setSafe(indexInVector, (int) bits);
            case UNSIGNED_SMALLINT -> ((UInt2Vector) vector).setSafe(indexInVector, (int) bits);
            case SIGNED_INT -> ((IntVector) vector).setSafe(indexInVector, (int) bits);
            case UNSIGNED_INT -> ((UInt4Vector) vector).setSafe(indexInVector, (int) bits);
            case SIGNED_LONG -> ((BigIntVector) vector).setSafe(indexInVector, bits);
            case UNSIGNED_LONG -> ((UInt8Vector) vector).setSafe(indexInVector, bits);
        }
    }
}
