/*
 * Builds an object's DROP statement; canDrop answers true unless an implementation overrides it.
 */
package com.quabevel.pro.platform.api.model.sqlgenerator;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;

public interface Droppable {
    String generateDrop(MetadataReader metadataReader);

    default boolean canDrop(MetadataReader metadataReader) {
        return true;
    }
}
