/*
 * Gives the text by which SQL refers to an object, using the metadata reader.
 */
package com.quabevel.pro.platform.api.model.sqlgenerator;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;

/** An object that generated SQL can name. */
public interface HasSqlPath {
    String getSqlPath(MetadataReader metadataReader);
}
