/*
 * Contract for objects whose rows can be selected: three SELECT generators and a helper that
 * resolves column names.
 */
package com.quabevel.pro.platform.api.model;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.ExecutableSqlScript;

import java.util.List;

/**
 * A table-like object. The generated SELECT scripts list the given columns, or all columns when
 * none are given.
 */
public interface DbObjectWithColumns extends DbObject {
    ExecutableSqlScript generateSelectNRows(List<DbObjectName> columns, MetadataReader metadataReader);

    ExecutableSqlScript generateSelectDistinctNRows(List<DbObjectName> columns, MetadataReader metadataReader);

    ExecutableSqlScript generateSelectDuplicatedNRows(List<DbObjectName> columns, MetadataReader metadataReader);

    /**
     * SQL names of the given columns; an empty list stands for all columns of the object, read
     * through the reader.
     */
    default List<String> getColumnNames(List<DbObjectName> columns, MetadataReader metadataReader) {
        // Given names are used as they are and in the given order, without checking that the
        // object has them.
        if (!columns.isEmpty()) {
            return columns.stream().map(DbObjectName::getName).toList();
        }
        // Reads components of category TABLE_COLUMNS through the reader, so the order is whatever
        // the reader returns.
        return metadataReader.readComponentsByFqn(getFqn(), EntityCategory.TABLE_COLUMNS).stream()
                .map(DbObject::getName)
                .toList();
    }
}
