/*
 * Each constant fixes a bit width and signedness, and the constructor works out its inclusive
 * minimum and maximum as BigIntegers once. IntValueTransformer uses the width and sign for the
 * Arrow type. It uses holds to turn away numbers out of range, and the constant itself to choose
 * the vector class.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value;

import java.math.BigInteger;

/** The Arrow integer widths, signed and unsigned, with the range of values each holds. */
public enum IntPrecision {
    SIGNED_BYTE(8, true),
    UNSIGNED_BYTE(8, false),
    SIGNED_SMALLINT(16, true),
    UNSIGNED_SMALLINT(16, false),
    SIGNED_INT(32, true),
    UNSIGNED_INT(32, false),
    SIGNED_LONG(64, true),
    UNSIGNED_LONG(64, false);

    private final int bitWidth;
    private final boolean signed;
    private final BigInteger min;
    private final BigInteger max;

    IntPrecision(final int bitWidth, final boolean signed) {
        this.bitWidth = bitWidth;
        this.signed = signed;
        // For example 8 bits hold -128..127 signed and 0..255 unsigned.
        this.min = signed ? BigInteger.ONE.shiftLeft(bitWidth - 1).negate() : BigInteger.ZERO;
        this.max = BigInteger.ONE.shiftLeft(signed ? bitWidth - 1 : bitWidth).subtract(BigInteger.ONE);
    }

    public int getBitWidth() {
        return bitWidth;
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * Both bounds are inclusive, so UNSIGNED_BYTE holds 255 but not 256 or -1.
     */
    public boolean holds(final BigInteger value) {
        return value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
    }
}
