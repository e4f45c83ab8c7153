/*
 * Builds an object's DELETE statement; canDelete answers true unless an implementation overrides
 * it.
 */
package com.quabevel.pro.platform.api.model.sqlgenerator;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;

public interface Deletable {
    String generateDelete(MetadataReader metadataReader);

    default boolean canDelete(MetadataReader metadataReader) {
        return true;
    }
}
