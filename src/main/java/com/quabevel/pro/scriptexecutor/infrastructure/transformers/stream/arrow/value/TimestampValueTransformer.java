/*
 * Converts LocalDateTime values into Arrow timestamp columns without a time zone, reading each
 * value as UTC. The constructor maps a scale of 0 to 9 fractional digits onto a second,
 * millisecond, microsecond or nanosecond unit, which fixes the Arrow type and which vector class
 * doSetArrowVector expects. doSetNonNullValue then sends each value to the setter for that unit,
 * so the vector must be set first. Each setter writes null, and reports it, for Arrow infinity
 * markers, for dates outside what a 64-bit count of the unit can hold, and for objects that are
 * not LocalDateTime.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value;

import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.Messages;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.util.ArrowValueUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampMicroVector;
import org.apache.arrow.vector.TimeStampMilliVector;
import org.apache.arrow.vector.TimeStampNanoVector;
import org.apache.arrow.vector.TimeStampSecVector;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;

public class TimestampValueTransformer extends AbstractArrowValueTransformer {
    /**
     * For each unit, the epoch second whose direct conversion to that unit falls below
     * Long.MIN_VALUE even though the full value with its fraction still fits. The converters
     * handle this second separately; for milliseconds, -9223372036854776 * 1000 is 192 below
     * Long.MIN_VALUE.
     */
    private static final long SECONDS_TO_OVERFLOW_MILLISECONDS = -9223372036854776L;
    private static final long SECONDS_TO_OVERFLOW_MICROSECONDS = -9223372036855L;
    private static final long SECONDS_TO_OVERFLOW_NANOSECONDS = -9223372037L;
    private static final long MILLISECONDS_IN_SECOND = 1_000L;
    private static final long MICROSECONDS_IN_SECOND = 1_000_000L;
    private static final long NANOSECONDS_IN_SECOND = 1_000_000_000L;

    /**
     * Whole-second limits are the millisecond limits rounded inward to full seconds, so the
     * minimum 16:47:04.192 becomes 16:47:05 and the SECOND range stays inside the MILLISECOND
     * range.
     */
    private static final LocalDateTime SECONDS_MAX = LocalDateTime.parse("+292278994-08-17T07:12:55");
    private static final LocalDateTime SECONDS_MIN = LocalDateTime.parse("-292275055-05-16T16:47:05");
    //CHECKSTYLE:OFF
    private static final long SECONDS_INFINITY = SECONDS_MAX.toEpochSecond(ZoneOffset.UTC);
    private static final long SECONDS_NEGATIVE_INFINITY = SECONDS_MIN.toEpochSecond(ZoneOffset.UTC);
    //CHECKSTYLE:ON

    private static final LocalDateTime MILLISECONDS_MAX = LocalDateTime.parse("+292278994-08-17T07:12:55.807");
    private static final LocalDateTime MILLISECONDS_MIN = LocalDateTime.parse("-292275055-05-16T16:47:04.192");
    /**
     * Each min/max pair is the span a signed 64-bit count of that unit from the epoch can hold;
     * NANOSECONDS_MAX is Long.MAX_VALUE nanoseconds after the epoch, ending in .854775807.
     */
    private static final LocalDateTime MICROSECONDS_MAX = LocalDateTime.parse("+294247-01-10T04:00:54.775807");
    private static final LocalDateTime MICROSECONDS_MIN = LocalDateTime.parse("-290308-12-21T19:59:05.224192");
    private static final LocalDateTime NANOSECONDS_MAX = LocalDateTime.parse("2262-04-11T23:47:16.854775807");
    private static final LocalDateTime NANOSECONDS_MIN = LocalDateTime.parse("1677-09-21T00:12:43.145224192");

    private final TimeUnit timeUnit;
    private final Integer originalScale;

    /**
     * Only the field that matches timeUnit is assigned; the other three stay null.
     */
    private TimeStampSecVector secondVector;
    private TimeStampMilliVector millisecondVector;
    private TimeStampMicroVector microsecondVector;
    private TimeStampNanoVector nanosecondVector;

    /**
     * getTimeStampUnit throws IllegalArgumentException for a null scale or one outside 0 to 9, so
     * no transformer is built with an unknown unit.
     */
    public TimestampValueTransformer(final Integer scale) {
        super(new ArrowType.Timestamp(getTimeStampUnit(scale), null));
        this.timeUnit = getTimeStampUnit(scale);
        this.originalScale = scale;
    }

    @Override
    protected void doSetArrowVector(final FieldVector vector) {
        switch (timeUnit) {
            case SECOND:
                this.secondVector = (TimeStampSecVector) vector;
                break;
            case MILLISECOND:
                this.millisecondVector = (TimeStampMilliVector) vector;
                break;
            case MICROSECOND:
                this.microsecondVector = (TimeStampMicroVector) vector;
                break;
            case NANOSECOND:
                this.nanosecondVector = (TimeStampNanoVector) vector;
                break;
            default:
                break;
        }
    }

    @Override
    protected void doSetNonNullValue(final int indexInVector, final Object value) {
        switch (timeUnit) {
            case SECOND:
                setSeconds(indexInVector, value);
                break;
            case MILLISECOND:
                setMilliseconds(indexInVector, value);
                break;
            case MICROSECOND:
                setMicroseconds(indexInVector, value);
                break;
            case NANOSECOND:
                setNanoseconds(indexInVector, value);
                break;
            default:
                break;
        }
    }

    /**
     * Infinity markers are checked before the type test, so they become null with their own report
     * and not the unknown-type report.
     */
    private void setSeconds(final int indexInVector, final Object value) {
        if (ArrowValueUtil.isArrowInfinity(value)) {
            reportInfinityReplacement();
            secondVector.setNull(indexInVector);
        } else if (ArrowValueUtil.isArrowNegativeInfinity(value)) {
            reportNegativeInfinityReplacement();
            secondVector.setNull(indexInVector);
        } else if (value instanceof LocalDateTime) {
            var localDateTime = (LocalDateTime) value;

            // The range check runs before conversion, so toEpochSecond only sees values that fit;
            // a value out of range becomes null instead of throwing.
            if (isWithinLimits(localDateTime, SECONDS_MIN, SECONDS_MAX)) {
                secondVector.setSafe(indexInVector, toEpochSecond(localDateTime));
            } else {
                reportValueOutOfRangeAndSetNull(indexInVector);
            }
        } else {
            reportValueOfUnknownObjectTypeAndSetNull(indexInVector);
        }
    }

    private void setMilliseconds(final int indexInVector, final Object value) {
        if (ArrowValueUtil.isArrowInfinity(value)) {
            reportInfinityReplacement();
            millisecondVector.setNull(indexInVector);
        } else if (ArrowValueUtil.isArrowNegativeInfinity(value)) {
            reportNegativeInfinityReplacement();
            millisecondVector.setNull(indexInVector);
        } else if (value instanceof LocalDateTime) {
            var localDateTime = (LocalDateTime) value;

            if (isWithinLimits(localDateTime, MILLISECONDS_MIN, MILLISECONDS_MAX)) {
                millisecondVector.setSafe(indexInVector, toEpochMillis(localDateTime));
            } else {
                reportValueOutOfRangeAndSetNull(indexInVector);
            }
        } else {
            reportValueOfUnknownObjectTypeAndSetNull(indexInVector);
        }
    }

    private void setMicroseconds(final int indexInVector, final Object value) {
        if (ArrowValueUtil.isArrowInfinity(value)) {
            reportInfinityReplacement();
            microsecondVector.setNull(indexInVector);
        } else if (ArrowValueUtil.isArrowNegativeInfinity(value)) {
            reportNegativeInfinityReplacement();
            microsecondVector.setNull(indexInVector);
        } else if (value instanceof LocalDateTime) {
            var localDateTime = (LocalDateTime) value;

            if (isWithinLimits(localDateTime, MICROSECONDS_MIN, MICROSECONDS_MAX)) {
                microsecondVector.setSafe(indexInVector, toEpochMicros(localDateTime));
            } else {
                reportValueOutOfRangeAndSetNull(indexInVector);
            }
        } else {
            reportValueOfUnknownObjectTypeAndSetNull(indexInVector);
        }
    }

    private void setNanoseconds(final int indexInVector, final Object value) {
        if (ArrowValueUtil.isArrowInfinity(value)) {
            reportInfinityReplacement();
            nanosecondVector.setNull(indexInVector);
        } else if (ArrowValueUtil.isArrowNegativeInfinity(value)) {
            reportNegativeInfinityReplacement();
            nanosecondVector.setNull(indexInVector);
        } else if (value instanceof LocalDateTime) {
            var localDateTime = (LocalDateTime) value;

            if (isWithinLimits(localDateTime, NANOSECONDS_MIN, NANOSECONDS_MAX)) {
                nanosecondVector.setSafe(indexInVector, toEpochNanos(localDateTime));
            } else {
                reportValueOutOfRangeAndSetNull(indexInVector);
            }
        } else {
            reportValueOfUnknownObjectTypeAndSetNull(indexInVector);
        }
    }

    /**
     * Rounds a scale up to the next supported unit: 2 becomes MILLISECOND and 5 becomes
     * MICROSECOND. A value with more fractional digits than the unit holds is truncated during
     * conversion, not rejected.
     */
    private static TimeUnit getTimeStampUnit(final Integer scale) {
        if (scale == null) {
            throw new IllegalArgumentException(Messages.getScaleShouldBeProvidedForTypeMessage("Timestamp"));
        }

        final TimeUnit unit;

        switch (scale) {
            case 0:
                unit = TimeUnit.SECOND;
                break;
            case 1:
            case 2:
            case 3:
                unit = TimeUnit.MILLISECOND;
                break;
            case 4:
            case 5:
            case 6:
                unit = TimeUnit.MICROSECOND;
                break;
            case 7:
            case 8:
            case 9:
                unit = TimeUnit.NANOSECOND;
                break;
            default:
                throw new IllegalArgumentException(Messages.getScaleValueIsNotSupportedForTypeMessage(scale, "Timestamp"));
        }

        return unit;
    }

    /**
     * Both limits are inclusive, so the exact minimum and maximum instants are accepted.
     */
    private static boolean isWithinLimits(final LocalDateTime v, final LocalDateTime min, final LocalDateTime max) {
        return (v.isEqual(min) || v.isAfter(min)) && (v.isBefore(max) || v.isEqual(max));
    }

    private static Long toEpochSecond(final LocalDateTime value) {
        return value.toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Splits the value into floored UTC epoch seconds and a nano fraction that getNano keeps
     * between 0 and 999,999,999, so truncating the fraction to milliseconds always rounds toward
     * the past. addExact throws ArithmeticException rather than wrapping around.
     */
    private static Long toEpochMillis(final LocalDateTime value) {
        long epochSeconds = value.toEpochSecond(ZoneOffset.UTC);
        // For MILLISECONDS_MIN the epoch second is -9223372036854776 and the fraction is 192 ms:
        // -9223372036854775 * 1000 + (192 - 1000) gives exactly Long.MIN_VALUE.
        if (epochSeconds == SECONDS_TO_OVERFLOW_MILLISECONDS) {
            // Converting this second directly to milliseconds overflows a long,
            // so one second is moved into the fractional part instead
            return Math.addExact(java.util.concurrent.TimeUnit.SECONDS.toMillis(epochSeconds + 1),
                    java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(value.getNano()) - MILLISECONDS_IN_SECOND);
        }
        return Math.addExact(java.util.concurrent.TimeUnit.SECONDS.toMillis(epochSeconds),
                java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(value.getNano()));
    }

    private static Long toEpochMicros(final LocalDateTime value) {
        long epochSeconds = value.toEpochSecond(ZoneOffset.UTC);
        // For MICROSECONDS_MIN the epoch second is -9223372036855 and the fraction is 224192 µs:
        // -9223372036854 * 1,000,000 + (224192 - 1,000,000) gives exactly Long.MIN_VALUE.
        if (epochSeconds == SECONDS_TO_OVERFLOW_MICROSECONDS) {
            // Converting this second directly to microseconds overflows a long,
            // so one second is moved into the fractional part instead
            return Math.addExact(java.util.concurrent.TimeUnit.SECONDS.toMicros(epochSeconds + 1),
                    java.util.concurrent.TimeUnit.NANOSECONDS.toMicros(value.getNano()) - MICROSECONDS_IN_SECOND);
        }
        return Math.addExact(java.util.concurrent.TimeUnit.SECONDS.toMicros(epochSeconds),
                java.util.concurrent.TimeUnit.NANOSECONDS.toMicros(value.getNano()));
    }

    private static Long toEpochNanos(final LocalDateTime value) {
        long epochSeconds = value.toEpochSecond(ZoneOffset.UTC);
        // For NANOSECONDS_MIN the epoch second is -9223372037 and the fraction is 145224192 ns:
        // -9223372036 * 1,000,000,000 + (145224192 - 1,000,000,000) gives exactly Long.MIN_VALUE.
        if (epochSeconds == SECONDS_TO_OVERFLOW_NANOSECONDS) {
            // Converting this second directly to nanoseconds overflows a long,
            // so one second is moved into the fractional part instead
            return Math.addExact(java.util.concurrent.TimeUnit.SECONDS.toNanos(epochSeconds + 1),
                    value.getNano() - NANOSECONDS_IN_SECOND);
        }
        return Math.addExact(java.util.concurrent.TimeUnit.SECONDS.toNanos(epochSeconds), value.getNano());
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public Integer getOriginalScale() {
        return originalScale;
    }

    /**
     * Returns null unless timeUnit is SECOND and a vector has been set; the other vector getters
     * follow the same rule for their unit.
     */
    public TimeStampSecVector getSecondVector() {
        return secondVector;
    }

    public TimeStampMilliVector getMillisecondVector() {
        return millisecondVector;
    }

    public TimeStampMicroVector getMicrosecondVector() {
        return microsecondVector;
    }

    public TimeStampNanoVector getNanosecondVector() {
        return nanosecondVector;
    }
}
