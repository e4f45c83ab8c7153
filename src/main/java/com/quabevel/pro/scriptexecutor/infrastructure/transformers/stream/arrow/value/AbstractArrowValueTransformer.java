/*
 * Base for the per-column writers that fill Arrow vectors. A subclass fixes the ArrowType,
 * setArrowVector hands it the vector to write into, and setValue writes row values by index. Nulls
 * are written here, so subclasses handle only non-null values. A value the type can't hold is
 * logged at debug level and stored as null.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the values of one result column into an Arrow vector of the transformer's type. Values the type
 * can't hold become nulls and are reported instead of failing the result.
 */
public abstract class AbstractArrowValueTransformer {
    private static final Logger log = LoggerFactory.getLogger(AbstractArrowValueTransformer.class);

    private final ArrowType arrowType;
    private FieldVector vector;

    protected AbstractArrowValueTransformer(final ArrowType arrowType) {
        this.arrowType = arrowType;
    }

    public ArrowType getArrowType() {
        return arrowType;
    }

    /**
     * Must be called before setValue. The base keeps the vector for nulls and for the report
     * methods, while the subclass keeps its own typed reference.
     */
    public void setArrowVector(final FieldVector vector) {
        this.vector = vector;
        doSetArrowVector(vector);
    }

    public void setValue(final int indexInVector, @Nullable final Object value) {
        if (value == null) {
            vector.setNull(indexInVector);
        } else {
            doSetNonNullValue(indexInVector, value);
        }
    }

    /** Metadata written on the column's field besides its name and type. */
    public Map<String, String> getExtraColumnMetadata() {
        return Map.of();
    }

    protected abstract void doSetArrowVector(FieldVector vector);

    protected abstract void doSetNonNullValue(int indexInVector, Object value);

    protected void reportInfinityReplacement() {
        log.debug("An infinity value of an {} column was written as null", arrowType);
    }

    protected void reportNegativeInfinityReplacement() {
        log.debug("A negative infinity value of an {} column was written as null", arrowType);
    }

    /**
     * These two also set the slot to null, so a subclass returns right after calling them. The
     * infinity reports only log and leave the slot to the caller.
     */
    protected void reportValueOutOfRangeAndSetNull(final int indexInVector) {
        log.debug("A value out of the range of an {} column was written as null", arrowType);
        vector.setNull(indexInVector);
    }

    protected void reportValueOfUnknownObjectTypeAndSetNull(final int indexInVector) {
        log.debug("A value of a type an {} column can't hold was written as null", arrowType);
        vector.setNull(indexInVector);
    }
}
