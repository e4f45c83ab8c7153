/*
 * Writes any Number into a 16-, 32- or 64-bit float vector, chosen by the precision given at
 * construction. Values are narrowed with floatValue or doubleValue, and any other object becomes
 * null.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float2Vector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.ArrowType;

/** Writes numbers into an Arrow floating point column of the given precision. */
public class FloatValueTransformer extends AbstractArrowValueTransformer {
    private final FloatingPointPrecision precision;
    private FieldVector vector;

    public FloatValueTransformer(final FloatingPointPrecision precision) {
        super(new ArrowType.FloatingPoint(precision));
        this.precision = precision;
    }

    @Override
    protected void doSetArrowVector(final FieldVector vector) {
        // Kept untyped; the switch casts it on each write to the vector class that matches the
        // precision.
        this.vector = vector;
    }

    @Override
    protected void doSetNonNullValue(final int indexInVector, final Object value) {
        if (!(value instanceof Number number)) {
            reportValueOfUnknownObjectTypeAndSetNull(indexInVector);
            return;
        }
        switch (precision) {
            // Half precision stores a float converted down to 16 bits, so values lose digits.
            // Non-finite values are not checked in any branch and reach the vector as they are.
            case HALF -> ((Float2Vector) vector).setSafeWithPossibleTruncate(indexInVector, number.floatValue());
            case SINGLE -> ((Float4Vector) vector).setSafe(indexInVector, number.floatValue());
            case DOUBLE -> ((Float8Vector) vector).setSafe(indexInVector, number.doubleValue());
        }
    }
}
