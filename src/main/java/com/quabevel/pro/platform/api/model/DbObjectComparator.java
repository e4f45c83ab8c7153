/*
 * Holds the shared ordering that MetadataReader.sortDbObjects uses.
 */
package com.quabevel.pro.platform.api.model;

import com.quabevel.pro.common.utils.CommonStringUtils;

import java.util.Comparator;

/**
 * Orders objects by unquoted name, case-insensitively first, so the tree lists them as a user expects.
 */
public final class DbObjectComparator {
    /**
     * Names that differ only in case, such as a and A, tie in the case-insensitive step and are
     * then ordered case-sensitively.
     */
    public static final Comparator<DbObject> DB_OBJECT_COMPARATOR = (first, second) ->
            CommonStringUtils.compareCaseInsensitiveThenSensitive(
                    first.getObjectName().getUnquotedName(), second.getObjectName().getUnquotedName());

    private DbObjectComparator() {
    }
}
