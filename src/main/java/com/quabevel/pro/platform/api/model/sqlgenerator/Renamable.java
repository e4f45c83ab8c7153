/*
 * Builds a rename statement that is finished by hand; canRename answers true unless an
 * implementation overrides it.
 */
package com.quabevel.pro.platform.api.model.sqlgenerator;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;

public interface Renamable {
    /** A rename template; the user completes the new name. */
    String generateRename(MetadataReader metadataReader);

    default boolean canRename(MetadataReader metadataReader) {
        return true;
    }
}
