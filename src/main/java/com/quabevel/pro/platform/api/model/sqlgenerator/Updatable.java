/*
 * Builds an UPDATE statement for the given columns of an object; canUpdate answers true unless an
 * implementation overrides it.
 */
package com.quabevel.pro.platform.api.model.sqlgenerator;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.List;

public interface Updatable {
    String generateUpdate(List<DbObjectName> columns, MetadataReader metadataReader);

    default boolean canUpdate(MetadataReader metadataReader) {
        return true;
    }
}
