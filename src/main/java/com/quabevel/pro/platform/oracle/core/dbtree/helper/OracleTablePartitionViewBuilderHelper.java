/*
 * Converts an enum constant into display text for partitioning nodes.
 */
package com.quabevel.pro.platform.oracle.core.dbtree.helper;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Display rules of the partitioning nodes.
 */
public final class OracleTablePartitionViewBuilderHelper {

    private OracleTablePartitionViewBuilderHelper() {
    }

    /**
     * An enum constant as shown: RANGE becomes "Range", UNUSABLE "Unusable"; null shows nothing.
     */
    @Nullable
    public static String toUi(@Nullable Enum<?> value) {
        if (value == null) {
            return null;
        }
        // Works from name(), not toString(), so an overridden toString has no effect. Underscores
        // are kept, so ABC_DEF becomes "Abc_def".
        String lower = value.name().toLowerCase(Locale.ENGLISH);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
