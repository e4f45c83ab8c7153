/*
 * Immutable column model; Lombok generates its getters and an all-arguments constructor taking the
 * fields in declaration order. fqn extends a table FQN by a column component. getOverrides turns
 * the database part of that FQN into an override keyed by the root entity category.
 */
package com.quabevel.pro.platform.teradata.core.model.objectwithcolumns;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.HasDescription;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.teradata.core.TeradataPlatformInfo;

import java.util.Map;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A table column; character set (for character types) and storage format (for JSON) are null when the
 * server default applies.
 */
@Getter
@AllArgsConstructor
public class TeradataColumn implements Column, HasDescription {
    private final DbObjectFqn fqn;
    @Nullable
    private final String description;
    private final int position;
    private final BaseDataType dataType;
    private final boolean nullable;
    @Nullable
    private final String defaultValue;
    @Nullable
    private final String characterSet;
    @Nullable
    private final String storageFormat;

    public static DbObjectFqn fqn(DbObjectFqn tableFqn, DbObjectName columnName) {
        return tableFqn.append(new FqnComponent(columnName, EntityCategory.TABLE_COLUMNS));
    }

    /**
     * The database of the column's table; none for a volatile table.
     */
    @Override
    public Map<String, Object> getOverrides(MetadataReader metadataReader) {
        // A column of a database table has three components (database, table, column) and gets the
        // override; a volatile-table column has two and gets an empty map.
        return fqn.isObject(EntityCategory.TABLE_COLUMNS) && fqn.getComponents().size() > 2
                ? Map.of(TeradataPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName(),
                        fqn.getObjectNameOrThrow(EntityCategory.DATABASES).getName())
                : Map.of();
    }
}
