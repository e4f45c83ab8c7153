/*
 * Writes Boolean values into a BitVector as 1 for true and 0 for false; any other non-null object
 * becomes null.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value;

import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;

/** Writes Boolean values into an Arrow bit column. */
public class BoolValueTransformer extends AbstractArrowValueTransformer {
    private BitVector vector;

    public BoolValueTransformer() {
        super(ArrowType.Bool.INSTANCE);
    }

    @Override
    protected void doSetArrowVector(final FieldVector vector) {
        // The cast fails if the vector handed in is not a BitVector.
        this.vector = (BitVector) vector;
    }

    @Override
    protected void doSetNonNullValue(final int indexInVector, final Object value) {
        if (value instanceof Boolean bool) {
            // setSafe grows the vector when the index is past its capacity.
            vector.setSafe(indexInVector, bool ? 1 : 0);
        } else {
            reportValueOfUnknownObjectTypeAndSetNull(indexInVector);
        }
    }
}
