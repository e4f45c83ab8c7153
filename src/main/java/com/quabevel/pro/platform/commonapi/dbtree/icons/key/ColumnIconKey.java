/*
 * Holds the five column flags, built with a Lombok builder whose unset flags are false.
 */
package com.quabevel.pro.platform.commonapi.dbtree.icons.key;

import lombok.Builder;

/**
 * Which variant of the column icon a column gets, from the keys and indexes it is part of.
 */
@Builder
public record ColumnIconKey(boolean isPk, boolean isFk, boolean isIndex, boolean isUnique, boolean isPartition) {

    public String id() {
        // One character per flag, in fixed order; a primary key with an index gives
        // "column:P-I--".
        return "column:%s%s%s%s%s".formatted(isPk ? "P" : "-", isFk ? "F" : "-", isIndex ? "I" : "-",
                isUnique ? "U" : "-", isPartition ? "T" : "-");
    }
}
