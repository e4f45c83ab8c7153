/*
 * Immutable Lombok value with getters and a builder; DbObjectsService fills it from JDBC metadata
 * rows.
 */
package com.quabevel.pro.lsp.core;

import lombok.Builder;
import lombok.Value;

import javax.annotation.Nullable;

/**
 * A table or column of a connection as the language services see it. {@code objectType} is the id of its
 * EntityCategory; {@code parentFqn} names the object holding it, for example {@code db.schema.orders} for a column.
 */
@Value
@Builder
public class DbObject {
    String name;
    /**
     * DbObjectsService sets it to the same value as name.
     */
    String unquotedName;
    @Nullable
    String extraText;
    /**
     * Set only for columns, from the column's ordinal position.
     */
    @Nullable
    Integer position;
    @Nullable
    String parentFqn;
    @Nullable
    String parentName;
    @Nullable
    String schemaName;
    @Nullable
    String databaseName;
    String objectType;
}
